// Stand-in for the Result of the maker's RPC service client, which no registry serves:
// a return code (0 means success) and its target.
package fm.lizhi.commons.service.client.pojo;

public class Result<T> {

    private final int rCode;
    private final T target;

    public Result(int rCode, T target) {
        this.rCode = rCode;
        this.target = target;
    }

    public int rCode() {
        return rCode;
    }

    public T target() {
        return target;
    }
}
