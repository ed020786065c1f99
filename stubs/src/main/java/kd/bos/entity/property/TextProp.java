/* Stand-in for the Kingdee Cosmic platform's TextProp: a text field with its maximum length (metadata "text:N", 255 when not given). */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private final int maxLength;

    public TextProp(String name, String alias, int maxLength) {
        super(name, "text", alias);
        this.maxLength = maxLength;
    }

    public int getMaxLenth() {
        return maxLength;
    }
}
