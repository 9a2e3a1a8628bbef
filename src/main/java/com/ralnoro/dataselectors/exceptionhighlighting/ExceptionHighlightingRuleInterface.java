package com.ralnoro.dataselectors.exceptionhighlighting;

/**
 * A rule of exception highlighting: the cells whose measure meets a condition are shown
 * with the rule's colors, font, image or text.
 */
public interface ExceptionHighlightingRuleInterface {

    /** @return the rule's id */
    public String getId();

    public void setId(String id);

    /** @return the rule's shown text */
    public String getLabel();

    public void setLabel(String label);

    /** @return the measure the rule tests */
    public String getMeasure();

    public void setMeasure(String measure);

    /** @return the comparison ("between", "==missing", or an operator such as ">=") */
    public String getCondition();

    /**
     * "between" uses the min and max values, "==missing" uses no value, and any other condition
     * uses value.
     */
    public void setCondition(String condition);

    /** @return the value compared with */
    public String getValue();

    /**
     * Read as a measure name when isValueUserDefined is false.
     */
    public void setValue(String value);

    /** @return the lower value of a between condition */
    public String getMinValue();

    /**
     * Read as a measure name when isMinValueUserDefined is false.
     */
    public void setMinValue(String minValue);

    /** @return the upper value of a between condition */
    public String getMaxValue();

    /**
     * Read as a measure name when isMaxValueUserDefined is false.
     */
    public void setMaxValue(String maxValue);

    public String getOutlineColor();

    public void setOutlineColor(String outlineColor);

    public String getFillColor();

    public void setFillColor(String fillColor);

    public String getFontColor();

    public void setFontColor(String fontColor);

    public String getFont();

    public void setFont(String font);

    public String getFontSize();

    public void setFontSize(String fontSize);

    /**
     * Null is allowed besides true and false. The same holds for the other Boolean styles.
     */
    public Boolean getBold();

    public void setBold(Boolean bold);

    public Boolean getItalic();

    public void setItalic(Boolean italic);

    public Boolean getUnderline();

    public void setUnderline(Boolean underline);

    public String getImageTextPosition();

    public void setImageTextPosition(String imageTextPosition);

    public String getImage();

    public void setImage(String image);

    public String getText();

    public void setText(String text);

    public String getTextFontColor();

    public void setTextFontColor(String textFontColor);

    public String getTextFont();

    public void setTextFont(String textFont);

    public String getTextFontSize();

    public void setTextFontSize(String textFontSize);

    public Boolean getTextBold();

    public void setTextBold(Boolean textBold);

    public Boolean getTextItalic();

    public void setTextItalic(Boolean textItalic);

    public Boolean getTextUnderline();

    public void setTextUnderline(Boolean textUnderline);

    /** @return true if the value is typed by the user (else it names a measure) */
    public boolean isValueUserDefined();

    public void setValueUserDefined(boolean valueUserDefined);

    /**
     * Works like isValueUserDefined, but for the lower value of a between condition.
     */
    public boolean isMinValueUserDefined();

    public void setMinValueUserDefined(boolean minValueUserDefined);

    /**
     * Works like isValueUserDefined, but for the upper value of a between condition.
     */
    public boolean isMaxValueUserDefined();

    public void setMaxValueUserDefined(boolean maxValueUserDefined);

    public boolean isAddImage();

    public void setAddImage(boolean addImage);

    public boolean isAddText();

    public void setAddText(boolean addText);

    /** @return the rule's condition as an expression text, or null if it cannot be written */
    public String getExpression();
}
