/*
 * Builds Apache non-blocking HTTP clients backed by a pooled connection manager that handles both
 * plain http and https, and provides blocking HttpURLConnection helpers that return a response
 * body as a String. createSslClient assembles the SSL registry, IO reactor, pool and client
 * without starting them. The createAndStart methods then start the client, and
 * HttpAsyncClientWrapper keeps the client and its pool together so a cleaner can later be attached
 * to that same pool. The blocking helpers return the body only on status 200. On any other status
 * or exception they log and return null.
 */
package fm.lizhi.push.common.utils;

import com.google.common.io.ByteStreams;

import fm.lizhi.push.common.worker.HttpConnectionCleaner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * 创建并启动HttpAsyncClient
     *
     * @param maxConnections            同时连接数
     * @param requestTimeoutInSeconds   请求超时(单位:秒)
     * @param connLiveTimeInSeconds     连接存活时间(单位:秒, 如果为0则代表该连接会永久存活)
     * @return 已启动的HttpAsyncClient
     * @throws Exception 任何异常
     */
    public static CloseableHttpAsyncClient createAndStartHttpAsyncClient(int maxConnections, int requestTimeoutInSeconds, int connLiveTimeInSeconds) throws Exception {
        // Only the started client is returned and its pool is dropped, so a caller using this
        // overload cannot later attach a connection cleaner through the wrapper.
        return createAndStartHttpAsyncClientWrapper(maxConnections, requestTimeoutInSeconds, connLiveTimeInSeconds).getClient();
    }

    /**
     * 创建并启动HttpAsyncClientWrapper
     *
     * @param maxConnections            同时连接数
     * @param requestTimeoutInSeconds   请求超时(单位:秒)
     * @param connLiveTimeInSeconds     连接存活时间(单位:秒, 如果为0则代表该连接会永久存活)
     * @return 已启动的HttpAsyncClientWrapper
     * @throws Exception 任何异常
     */
    public static HttpAsyncClientWrapper createAndStartHttpAsyncClientWrapper(int maxConnections, int requestTimeoutInSeconds, int connLiveTimeInSeconds) throws Exception {
        HttpAsyncClientWrapper clientWrapper = createSslClient(maxConnections, requestTimeoutInSeconds, connLiveTimeInSeconds);
        CloseableHttpAsyncClient asyncClient = clientWrapper.getClient();
        // The async client must be started before it can execute requests; createSslClient alone
        // returns an unstarted client.
        asyncClient.start();
        return clientWrapper;
    }

    /**
     * 创建并启动HttpConnectionCleaner
     *
     * @param clientWrapper             清理的http client
     * @param cleanIntervalInSeconds    清理间隔(单位:秒)
     * @param idleTimeInSeconds         清理空闲多长时间以上的连接(单位:秒)
     * @param cleanerName               清理器名称, 由于可以掺杂多个清理器, 此变量用于区分
     * @param loggerName                日志名称
     * @return 已启动的HttpConnectionCleaner
     */
    public static HttpConnectionCleaner createAndStartHttpConnectionCleaner(HttpAsyncClientWrapper clientWrapper, int cleanIntervalInSeconds, int idleTimeInSeconds, String cleanerName, String loggerName) {
        // Passes the wrapper's pool, so the cleaner works on the same connections the client uses.
        return createAndStartHttpConnectionCleaner(clientWrapper.getConnectionManager(), cleanIntervalInSeconds, idleTimeInSeconds, cleanerName, loggerName);
    }

    /**
     * 创建并启动HttpConnectionCleaner
     *
     * @param connectionManager         待清理的HttpConnectionManager
     * @param cleanIntervalInSeconds    清理间隔(单位:秒)
     * @param idleTimeInSeconds         清理空闲多长时间以上的连接(单位:秒)
     * @param cleanerName               清理器名称, 由于可以掺杂多个清理器, 此变量用于区分
     * @param loggerName                日志名称
     * @return 已启动的HttpConnectionCleaner
     */
    public static HttpConnectionCleaner createAndStartHttpConnectionCleaner(PoolingNHttpClientConnectionManager connectionManager, int cleanIntervalInSeconds, int idleTimeInSeconds, String cleanerName, String loggerName) {
        // The cleaner is started before it is returned; the caller must not start it again.
        HttpConnectionCleaner connCleaner = new HttpConnectionCleaner(connectionManager, cleanIntervalInSeconds, idleTimeInSeconds, cleanerName, loggerName);
        connCleaner.start();
        return connCleaner;
    }

    /**
     * 创建SslClient: 使其可以访问https网站
     * @param maxConnections            同时连接数
     * @param requestTimeoutInSeconds   请求超时(单位:秒)
     * @param connLiveTimeInSeconds     连接存活时间(单位:秒, 如果为0则代表该连接会永久存活)
     * @return httpAsyncClientWrapper
     * @throws Exception 任何异常
     */
    public static HttpAsyncClientWrapper createSslClient(int maxConnections, int requestTimeoutInSeconds, int connLiveTimeInSeconds) throws Exception {
        //配置SSL连接
        SSLContext sslContext = SSLContextBuilder.create().setSecureRandom(new SecureRandom()).build();//security threadsafe

        //http client连接管理器注册各协议的IO会话策略
        Registry<SchemeIOSessionStrategy> sessionStrategyRegistry = RegistryBuilder.<SchemeIOSessionStrategy>create()
                .register("http", NoopIOSessionStrategy.INSTANCE)//http站点
                .register("https", new SSLIOSessionStrategy(sslContext, new DefaultHostnameVerifier()))//https站点
                .build();//threadsafe
        //配置HTTP RECEIVER线程数为CPU核心数+1, 默认为CPU核心数
        int ioThreadCount = Runtime.getRuntime().availableProcessors() + 1;
        // Socket timeout is given in milliseconds, so requestTimeoutInSeconds 10 becomes 10000;
        // values above 2147483 overflow int. The connect timeout is fixed at 5000 ms whatever the
        // arguments are. The thread count is cores plus one, so 8 cores give 9 IO threads.
        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()//threadsafe
                .setIoThreadCount(ioThreadCount)
                .setSoTimeout(requestTimeoutInSeconds * 1000)//超时
                .setConnectTimeout(5 * 1000)
                .build();
        // Reactor creation can fail with an IO reactor exception, which surfaces through this
        // method's throws clause.
        ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioReactorConfig);//threadsafe
        //连接管理器的连接连接池
        PoolingNHttpClientConnectionManager connManager = new PoolingNHttpClientConnectionManager(
                ioReactor, null, sessionStrategyRegistry, null, null, connLiveTimeInSeconds, TimeUnit.SECONDS);//threadsafe
        //设置同时连接数
        connManager.setMaxTotal(maxConnections);
        // Per-route limit equals the total, so a single host may take the whole pool; with
        // maxConnections 50, all 50 can go to one server. The pool above receives
        // connLiveTimeInSeconds as its time-to-live, and the nulls select the library's default
        // connection factory and resolvers.
        connManager.setDefaultMaxPerRoute(maxConnections);
        // The only customization is the pool, so request read timeouts come solely from the
        // reactor's socket timeout.
        CloseableHttpAsyncClient client = HttpAsyncClients.custom()
                .setConnectionManager(connManager)
                .build();//threadsafe
        return new HttpAsyncClientWrapper(client, connManager);
    }

    /**
     * Blocking GET whose timeout is a read timeout in milliseconds, unlike the seconds used by the
     * async methods; no connect timeout is set.
     */
    public static String httpGet(String url, int timeout) {
        String data = null;
        URL dataUrl = null;

        HttpURLConnection con = null;
        try {
            dataUrl = new URL(url);
            con = (HttpURLConnection) dataUrl.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type",
                            "text/xml;charset=utf-8");
            con.setReadTimeout(timeout);
            con.setDoInput(true);

            // Sends the request and reads the status line; I/O failures fall through to the catch
            // and yield null.
            int statusCode = con.getResponseCode();
            // Only exactly 200 counts; 201 or 204 still return null.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                DataInputStream dis = new DataInputStream(is);
                byte[] d = ByteStreams.toByteArray(dis);
                // Decodes with the platform default charset, not the UTF-8 named in the request
                // header.
                data = new String(d);
            } else {
                logger.error("http get failed: url=[%s],statuscode=[%d]", url, statusCode);
            }

            con.disconnect();
        } catch (Exception ex) {
            logger.error("http get error: url=[%s],msg=[%s]", url, ex.getMessage());
        } finally {
            // Releases the connection on both the success and the exception path.
            if (con != null) {
                con.disconnect();
            }
        }

        return data;
    }

    /**
     * Writes src as a UTF-8 request body with method POST and then reads the response as the GET
     * does; a null src raises an exception inside the try and yields null.
     */
    public static String httpGet(String url, String src, int timeout) {
        String data = null;
        URL dataUrl = null;

        HttpURLConnection con = null;
        try {
            dataUrl = new URL(url);
            con = (HttpURLConnection) dataUrl.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            con.setReadTimeout(timeout);
            con.setDoInput(true);
            con.setDoOutput(true);

            OutputStream outStrm = con.getOutputStream();
            DataOutputStream dataOutStrm = new DataOutputStream(outStrm);
            dataOutStrm.write(src.getBytes("utf-8"));
            dataOutStrm.flush();

            int statusCode = con.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                DataInputStream dis = new DataInputStream(is);
                byte[] d = ByteStreams.toByteArray(dis);
                data = new String(d);
            } else {
                logger.error("http get failed: url=[%s],statuscode=[%d]", url, statusCode);
            }

            outStrm.close();
            dataOutStrm.close();
            con.disconnect();
        } catch (Exception ex) {
            logger.error("http get error: url=[%s],msg=[%s]", url, ex.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return data;
    }

    /**
     * The body is encoded with the platform default charset before the try, so a null body throws
     * to the caller instead of returning null. Content-Length is taken from those same bytes, so
     * "abc" sends 3.
     */
    public static String httpPost(String url, String body, int timeout) {

        byte[] buffer = body.getBytes();
        String data = null;
        URL dataUrl = null;

        HttpURLConnection con = null;

        try {
            dataUrl = new URL(url);
            con = (HttpURLConnection) dataUrl.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Length",
                    String.valueOf(buffer.length));
            con.setRequestProperty("Content-Type",
                    "text/xml;charset=utf-8");
            con.setReadTimeout(timeout);
            con.setDoOutput(true);
            con.setDoInput(true);

            OutputStream os = con.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.write(buffer);
            dos.flush();
            // The body must be fully written and closed before getResponseCode triggers the
            // exchange.
            dos.close();

            int statusCode = con.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                DataInputStream dis = new DataInputStream(is);

                byte[] d = ByteStreams.toByteArray(dis);
                data = new String(d);
            } else {
                logger.error("http post failed: url=[%s],body=[%s],statuscode=[%d]", url, body, statusCode);
            }
        } catch (Exception ex) {
            logger.error("http post failed: url=[%s],body=[%s],msg=[%s]", url, body, ex.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return data;
    }

    /**
     * Plain mutable holder; the setters only swap references and neither start nor stop anything.
     */
    public static class HttpAsyncClientWrapper {
        private CloseableHttpAsyncClient client;
        private PoolingNHttpClientConnectionManager connectionManager;

        public HttpAsyncClientWrapper(CloseableHttpAsyncClient client, PoolingNHttpClientConnectionManager connectionManager) {
            this.client = client;
            this.connectionManager = connectionManager;
        }

        public CloseableHttpAsyncClient getClient() {
            return client;
        }

        public PoolingNHttpClientConnectionManager getConnectionManager() {
            return connectionManager;
        }

        public void setClient(CloseableHttpAsyncClient client) {
            this.client = client;
        }

        public void setConnectionManager(PoolingNHttpClientConnectionManager connectionManager) {
            this.connectionManager = connectionManager;
        }
    }
}
