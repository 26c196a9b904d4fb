// Stand-in for the environment choice of the maker's config-centre client, which no registry serves.
package fm.lizhi.commons.config.config;

public enum ConfigBean {
    PRODUCTION,
    TEST
}
