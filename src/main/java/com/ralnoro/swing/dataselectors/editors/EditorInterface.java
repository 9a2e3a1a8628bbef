package com.ralnoro.swing.dataselectors.editors;

/**
 * An editor that a filter selector's model hands a value to edit (expressions, filter
 * items, prompts, qualifiers). The selector tells its editors apart by their interfaces.
 */
public interface EditorInterface {
}
