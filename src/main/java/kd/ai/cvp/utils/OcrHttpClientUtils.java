/*
 * Posts an entity to the algorithm service and returns the response body as UTF-8 text. Both
 * public methods go through post, which reads the base address from the system property
 * cvp_algo_url on each call and appends the api path. It adds a traceId header when one is given
 * and runs the request on a new default client that is closed together with the response. The HTTP
 * status is only logged, so error bodies reach callers as ordinary text.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 算法服务 HTTP 调用工具：地址取自系统属性 cvp_algo_url
 */
public final class OcrHttpClientUtils {

    private static final Log logger = LogFactory.getLog(OcrHttpClientUtils.class);

    private static final String APPID = "ai-cvp-mservice";

    private static final String ALGO_URL_KEY = "cvp_algo_url";

    private OcrHttpClientUtils() {
    }

    /**
     * POST 到算法服务，返回响应体文本
     */
    public static String kdCloudHttpClientPost(String api, HttpEntity entity) throws IOException {
        return post(api, entity, null);
    }

    /**
     * POST 到算法服务并携带 traceId 请求头，返回响应体文本
     */
    public static String kdCloudHttpClientTraceIdPost(String api, HttpEntity entity, String traceId) throws IOException {
        return post(api, entity, traceId);
    }

    private static String post(String api, HttpEntity entity, String traceId) throws IOException {
        String baseUrl = System.getProperty(ALGO_URL_KEY);
        // The address is checked before any request is built, so an unset address fails with code
        // 40000 without opening a connection.
        if (StringUtils.isEmpty(baseUrl)) {
            throw new KDBizException(new ErrorCode("40000",
                    ResManager.loadKDString("算法服务地址未配置", "OcrHttpClientUtils_001", APPID)));
        }
        HttpPost post = new HttpPost(baseUrl + api);
        if (traceId != null) {
            post.setHeader("traceId", traceId);
        }
        post.setEntity(entity);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            HttpEntity body = response.getEntity();
            // A response without an entity gives "", which OcrDistinguisUtils.getAlgoResultData
            // treats as unparsable.
            String text = body == null ? "" : EntityUtils.toString(body, StandardCharsets.UTF_8);
            logger.info("算法服务返回状态码 {}，api：{}，traceId：{}", response.getStatusLine().getStatusCode(), api, traceId);
            return text;
        }
    }
}
