/*
 * Container for information extraction result types; the nested Dict holds one extracted text
 * value.
 */
package kd.ai.cvp.entity.ie;

/**
 * 信息抽取结果
 */
public class GeneralIEResult {

    /**
     * 抽取到的一个值
     */
    public static class Dict {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
