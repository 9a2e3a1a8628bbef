package com.ralnoro.dataselectors.qualifiers;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.swing.dataselectors.editors.QualifiersEditorInterface;

import java.util.Locale;

/**
 * Makes the qualifier editors of a query and gives them their texts.
 */
public class QualifiersEditorFactory {

    /** The names of the texts an editor takes from the bundle. */
    static final String[] TEXT_NAMES = {"title", "itemLabel", "memberLabel", "noQualifier"};

    /**
     * @return the qualifier editor that the Swing filter selector shows, with the title and
     * the texts of the "QualifiersEditorBQ." keys
     */
    public static QualifiersEditorInterface newSwingEditor(BusinessQuery query, String title) {
        // Uses the default locale.
        QualifiersSelectorAdapter editor = new QualifiersSelectorAdapter(query);
        // The bundle's texts go in first.
        setProperties(editor, "QualifiersEditorBQ.", Locale.getDefault());
        // Set after setProperties, so the given title replaces the bundle's "title" text.
        editor.setText("title", title);
        return editor;
    }

    /** Gives the editor its texts: the bundle's texts of the prefix's keys in the locale. */
    public static void setProperties(QualifiersEditorInterface editor, String prefix, Locale locale) {
        // Only the adapter holds texts; any other editor is left as it is.
        if (editor instanceof QualifiersSelectorAdapter) {
            // Keys are prefix + name + ".txt", e.g. "QualifiersEditorBQ.itemLabel.txt".
            for (int i = 0; i < TEXT_NAMES.length; i++) {
                ((QualifiersSelectorAdapter) editor).setText(TEXT_NAMES[i],
                    RB.getStringResource(prefix, TEXT_NAMES[i] + ".txt", locale));
            }
        }
    }
}
