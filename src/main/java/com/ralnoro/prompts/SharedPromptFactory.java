/*
 * Reads one prompt definition from an XML document at a location, taking the location as a file
 * path when such a file exists and as a URL otherwise. The element that holds the definition is
 * read with the factory's reading context, and every failure reaches the caller as a
 * BackingStoreException.
 */
package com.ralnoro.prompts;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.util.xmlpersist.PersistenceInterface;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.prefs.BackingStoreException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads shared prompt definitions from their location: a file path or a URL of an XML document
 * whose root holds the written definition.
 */
public class SharedPromptFactory {

    private final PromptsReadingContext readingContext;

    public SharedPromptFactory() {
        this(new PromptsReadingContext());
    }

    public SharedPromptFactory(PromptsReadingContext readingContext) {
        this.readingContext = readingContext;
    }

    /** The definition kept at the location. */
    public PromptDefinitionInterface getPromptDefinition(String location) throws BackingStoreException {
        try {
            File file = new File(location);
            // A name that is neither an existing file nor a valid URL fails here with
            // MalformedURLException, which is wrapped below.
            InputStream in = file.exists() ? new java.io.FileInputStream(file) : new URL(location).openStream();
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // External entities, external DTDs and XInclude are turned off, so parsing reads
                // only the document itself.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setXIncludeAware(false);
                dbf.setExpandEntityReferences(false);
                Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
                Element element = root;
                // A root with a class attribute is the written definition itself; otherwise the
                // first child element is read, skipping text and comment nodes.
                if (!root.hasAttribute("class")) {
                    element = null;
                    for (Node n = root.getFirstChild(); n != null && element == null; n = n.getNextSibling()) {
                        if (n instanceof Element) {
                            element = (Element) n;
                        }
                    }
                }
                Object read = element == null ? null : PersistenceInterface.read(element, readingContext);
                // Also taken when the root has no child element or the object read is not a
                // definition.
                if (!(read instanceof PromptDefinitionInterface)) {
                    throw new BackingStoreException("No prompt definition at " + location);
                }
                return (PromptDefinitionInterface) read;
            } finally {
                in.close();
            }
        } catch (BackingStoreException e) {
            // Rethrown as is so its message is not wrapped again; any other failure is wrapped
            // with its cause.
            throw e;
        } catch (Exception e) {
            throw new BackingStoreException(e);
        }
    }
}
