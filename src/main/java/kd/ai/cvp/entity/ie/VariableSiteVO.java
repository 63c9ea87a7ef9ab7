package kd.ai.cvp.entity.ie;

/**
 * 变量提取入参，仅用于校验入参是否为json对象
 */
public class VariableSiteVO {
}
