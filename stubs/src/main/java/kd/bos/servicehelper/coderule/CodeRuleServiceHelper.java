// Stand-in for the host platform: bill numbers from a running counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject row, String orgId) {
        return new CodeRuleInfo(entity);
    }

    /** The next number of the rule's entity, such as cvp_ctie_history-000001. */
    public static String getNumber(CodeRuleInfo rule, DynamicObject row) {
        String entity = rule.getEntity();
        AtomicInteger counter = COUNTERS.computeIfAbsent(entity, k -> new AtomicInteger());
        return entity + "-" + String.format("%06d", counter.incrementAndGet());
    }
}
