package com.ralnoro.swing.models;

/**
 * Marks a model that a view may show with its default presentation.
 */
public interface ViewDefaultModel {
}
