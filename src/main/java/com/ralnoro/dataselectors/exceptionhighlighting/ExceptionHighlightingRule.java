/*
 * Holds the condition and look of one relational exception highlighting rule as plain properties
 * and turns the condition into expression text on demand. The setters store values as given and do
 * no checks. getExpression is the only logic: it reads the measure, the condition, the value
 * fields and their user-defined flags, and hands them to ExpressionUtil. The values are written as
 * literals or "$" variables according to those flags.
 */
package com.ralnoro.dataselectors.exceptionhighlighting;

import com.ralnoro.rpf.expr.SerializationException;
import com.ralnoro.util.log.LoggerRepository;

/**
 * A rule of exception highlighting on a relational query: its condition on a measure and
 * its look. The measure and a value that is not typed by the user are written as
 * variables ("$name") in the rule's expression.
 */
public class ExceptionHighlightingRule implements ExceptionHighlightingRuleInterface {

    /**
     * The selector adapter stores rules in a map under this id, so a second rule added with the
     * same id replaces the first.
     */
    protected String id;
    protected String label;
    protected String measure;
    /**
     * Picks the branch in getExpression: "between" uses minValue and maxValue, "==missing" uses no
     * value, and any other text is passed through as the operator.
     */
    protected String condition;
    /**
     * Read as a typed literal when valueUserDefined is true, otherwise as a measure name that gets
     * a "$" prefix.
     */
    protected String value;
    protected String minValue;
    protected String maxValue;
    protected String outlineColor;
    protected String fillColor;
    protected String fontColor;
    protected String font;
    protected String fontSize;
    /**
     * The style flags are boxed, so null (unset) stays distinct from false; the getters return
     * them unchanged.
     */
    protected Boolean bold;
    protected Boolean italic;
    protected Boolean underline;
    protected String imageTextPosition;
    protected String image;
    protected String text;
    protected String textFontColor;
    protected String textFont;
    protected String textFontSize;
    protected Boolean textBold;
    protected Boolean textItalic;
    protected Boolean textUnderline;
    /**
     * These three flags only affect getExpression, deciding whether the matching value is written
     * raw or as a "$" variable.
     */
    protected boolean valueUserDefined;
    protected boolean minValueUserDefined;
    protected boolean maxValueUserDefined;
    /**
     * Only stored here; getExpression does not read them.
     */
    protected boolean addImage;
    protected boolean addText;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMeasure() {
        return measure;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public String getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(String outlineColor) {
        this.outlineColor = outlineColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public Boolean getBold() {
        return bold;
    }

    public void setBold(Boolean bold) {
        this.bold = bold;
    }

    public Boolean getItalic() {
        return italic;
    }

    public void setItalic(Boolean italic) {
        this.italic = italic;
    }

    public Boolean getUnderline() {
        return underline;
    }

    public void setUnderline(Boolean underline) {
        this.underline = underline;
    }

    public String getImageTextPosition() {
        return imageTextPosition;
    }

    public void setImageTextPosition(String imageTextPosition) {
        this.imageTextPosition = imageTextPosition;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextFontColor() {
        return textFontColor;
    }

    public void setTextFontColor(String textFontColor) {
        this.textFontColor = textFontColor;
    }

    public String getTextFont() {
        return textFont;
    }

    public void setTextFont(String textFont) {
        this.textFont = textFont;
    }

    public String getTextFontSize() {
        return textFontSize;
    }

    public void setTextFontSize(String textFontSize) {
        this.textFontSize = textFontSize;
    }

    public Boolean getTextBold() {
        return textBold;
    }

    public void setTextBold(Boolean textBold) {
        this.textBold = textBold;
    }

    public Boolean getTextItalic() {
        return textItalic;
    }

    public void setTextItalic(Boolean textItalic) {
        this.textItalic = textItalic;
    }

    public Boolean getTextUnderline() {
        return textUnderline;
    }

    public void setTextUnderline(Boolean textUnderline) {
        this.textUnderline = textUnderline;
    }

    public boolean isValueUserDefined() {
        return valueUserDefined;
    }

    public void setValueUserDefined(boolean valueUserDefined) {
        this.valueUserDefined = valueUserDefined;
    }

    public boolean isMinValueUserDefined() {
        return minValueUserDefined;
    }

    public void setMinValueUserDefined(boolean minValueUserDefined) {
        this.minValueUserDefined = minValueUserDefined;
    }

    public boolean isMaxValueUserDefined() {
        return maxValueUserDefined;
    }

    public void setMaxValueUserDefined(boolean maxValueUserDefined) {
        this.maxValueUserDefined = maxValueUserDefined;
    }

    public boolean isAddImage() {
        return addImage;
    }

    public void setAddImage(boolean addImage) {
        this.addImage = addImage;
    }

    public boolean isAddText() {
        return addText;
    }

    public void setAddText(boolean addText) {
        this.addText = addText;
    }

    /**
     * The measure is always written as a variable. For example, measure "Sales", condition ">="
     * and a user-defined value "100" go to simpleExpression as "$Sales", ">=" and "100". If the
     * value were not user-defined, it would go as "$100".
     */
    public String getExpression() {
        String expMeasure = "$" + getMeasure();
        try {
            if ("between".equals(getCondition())) {
                // Each bound has its own flag. With a user-defined min "10" and a non-user-defined
                // max "Target", the call gets "10" and "$Target".
                String expMin = isMinValueUserDefined() ? getMinValue() : "$" + getMinValue();
                String expMax = isMaxValueUserDefined() ? getMaxValue() : "$" + getMaxValue();
                return ExpressionUtil.betweenExpression(expMeasure, expMin, expMax).getExpressionString();
            }
            // This is built before the "==missing" check, so for that condition the value fields
            // and their flag make no difference to the result.
            String expValue = isValueUserDefined() ? getValue() : "$" + getValue();
            if ("==missing".equals(getCondition())) {
                // A missing test compares the measure with nothing, so the operand is emptied
                // whatever the value fields hold.
                expValue = "";
            }
            return ExpressionUtil.simpleExpression(expMeasure, getCondition(), expValue).getExpressionString();
        } catch (SerializationException e) {
            LoggerRepository.getLogger(getClass().getName(), null).error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Lists that show the rule by toString display its label; a rule with no label set yields null
     * here.
     */
    public String toString() {
        return label;
    }
}
