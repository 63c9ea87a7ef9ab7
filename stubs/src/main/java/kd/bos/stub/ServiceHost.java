// Stand-in for the host platform: an example host that fills the store and calls OcrServiceImpl from a calls file.
package kd.bos.stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.ai.cvp.mservice.OcrServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Usage: ServiceHost &lt;data.json&gt; &lt;calls.json&gt;. The calls file is
 * [{"method": "...", "args": [...]}]. Prints one line a call to standard output:
 * "method -&gt; result" ("(void)" for void, "ERROR message" when the call throws).
 */
public class ServiceHost {
    private static final Log log = LogFactory.getLog(ServiceHost.class);

    public static void main(String[] args) throws Exception {
        MemoryStore.fill(read(args[0]));
        OcrServiceImpl service = new OcrServiceImpl();
        JSONArray calls = JSON.parseArray(read(args[1]));
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String name = call.getString("method");
            JSONArray callArgs = call.getJSONArray("args");
            if (callArgs == null) {
                callArgs = new JSONArray();
            }
            RequestContext.set(new RequestContext());
            String out;
            try {
                Method method = find(name, callArgs.size());
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int j = 0; j < types.length; j++) {
                    values[j] = TypeUtils.cast(callArgs.get(j), types[j], ParserConfig.getGlobalInstance());
                }
                Object ret = method.invoke(service, values);
                if (method.getReturnType() == void.class) {
                    out = "(void)";
                } else {
                    out = ret instanceof String ? (String) ret : JSON.toJSONString(ret);
                }
            } catch (InvocationTargetException e) {
                log.error("调用 {} 失败", name, e.getCause());
                out = "ERROR " + e.getCause().getMessage();
            } catch (Exception e) {
                log.error("调用 {} 失败", name, e);
                out = "ERROR " + e.getMessage();
            }
            System.out.println(name + " -> " + out);
        }
    }

    /** The public method with that name and argument count. */
    private static Method find(String name, int count) throws NoSuchMethodException {
        for (Method m : OcrServiceImpl.class.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count) {
                return m;
            }
        }
        throw new NoSuchMethodException("OcrServiceImpl 没有 " + count + " 个参数的公开方法 " + name);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
