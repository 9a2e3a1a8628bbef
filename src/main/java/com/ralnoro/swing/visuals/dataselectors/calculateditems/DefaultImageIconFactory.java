/*
 * Turns image names into icons: each name is looked up as a key in a resource bundle named after
 * this class, the value found is passed as a file name to Resources.getImageIcon, and the icon is
 * kept in a static cache shared by all instances. The bundle and the class reference it needs are
 * resolved once, when the class is initialized.
 */
package com.ralnoro.swing.visuals.dataselectors.calculateditems;

import com.ralnoro.dataselectors.calculateditems.CalculatedObjectFactoryInterface;
import com.ralnoro.visuals.Resources;

import java.util.Hashtable;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class DefaultImageIconFactory implements
        CalculatedObjectFactoryInterface.ImageIconFactoryInterface
{

    static Class imageIconFactoryClass;
    /**
     * The bundle base name is this class's fully qualified name, so the keys come from a bundle of
     * that name for the default locale as it stood at class load time.
     */
    static ResourceBundle m_bundle = getResourceBundle(imageIconFactoryClass == null ? (imageIconFactoryClass = classForName("com.ralnoro.swing.visuals.dataselectors.calculateditems.DefaultImageIconFactory"))
            : imageIconFactoryClass);

    /**
     * Keyed by image name, and it holds only icons that loaded, so a name whose file yields null
     * is looked up again on every call.
     */
    private static Hashtable m_imageCache = new Hashtable();

    public Icon getImageIconByImageName(String imageName)
    {
        Icon returnValue = null;
        // See if this icon is in the cache
        returnValue = (Icon) (m_imageCache.get(imageName));

        if( returnValue == null )
        {
            // If it is not, use the resource bundle to find the file name for the image
            String filename = m_bundle.getString(imageName);

            returnValue = Resources.getImageIcon(filename);

            if( returnValue != null )

                m_imageCache.put(imageName, returnValue);

        }
        return returnValue;

    }

    private static ResourceBundle getResourceBundle(Class source)
    {
        String strBundlePath = source.getName();
        Locale locale = Locale.getDefault();
        ResourceBundle returnValue = null;

        try
        {
            returnValue = ResourceBundle.getBundle(strBundlePath, locale);

        } catch( Throwable e)
        {
            // The fallback makes the same lookup through PropertyResourceBundle; if that also
            // fails, the method returns null instead of throwing.
            try
            {
                returnValue = PropertyResourceBundle.getBundle(strBundlePath, locale);
            } catch( Throwable e0)
            {
                return null;
            }

        }

        return returnValue;
    }

    static Class classForName(String className)
    {
        try
        {
            try
            {
                return Class.forName(className);
            } catch( ClassNotFoundException e)
            {
                // initCause returns a plain Throwable, so the outer catch and rethrow are what let
                // this method compile without a throws clause.
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch( Throwable t)
        {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T
    {
        // Erasure makes the cast unchecked, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
