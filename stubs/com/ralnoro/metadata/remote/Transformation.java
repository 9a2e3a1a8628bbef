/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/** A transformation; an information map is stored as one, its XML in a TextStore. */
public interface Transformation extends Root {
    default String getPublicType() throws RemoteException {
        return getAttribute("PublicType");
    }

    default void setPublicType(String value) throws RemoteException {
        setAttribute("PublicType", value);
    }

    default int getIsUserDefined() throws RemoteException {
        return MdObject.toInt(getAttribute("IsUserDefined"));
    }

    default void setIsUserDefined(int value) throws RemoteException {
        setAttribute("IsUserDefined", String.valueOf(value));
    }

    default String getTransformRole() throws RemoteException {
        return getAttribute("TransformRole");
    }

    default void setTransformRole(String value) throws RemoteException {
        setAttribute("TransformRole", value);
    }

    default double getUsageVersion() throws RemoteException {
        return MdObject.toDouble(getAttribute("UsageVersion"));
    }

    default void setUsageVersion(double value) throws RemoteException {
        setAttribute("UsageVersion", String.valueOf(value));
    }

    default Text getSourceCode() throws RemoteException, MdException {
        return (Text) getAssociation("SourceCode").first();
    }

    default void setSourceCode(TextStore value) throws RemoteException, MdException {
        AssociationList list = getAssociation("SourceCode");
        list.clear();
        if (value != null) {
            list.add(value);
        }
    }

    default AssociationList getSourceCodes(boolean fetch) throws RemoteException, MdException {
        return getAssociation("SourceCode");
    }

    default AssociationList getTransformationSources() throws RemoteException, MdException {
        return getAssociation("TransformationSources");
    }

    default AssociationList getTransformationSources(boolean fetch) throws RemoteException, MdException {
        return getAssociation("TransformationSources");
    }

    default void setTransformationSources(java.util.List values) throws RemoteException, MdException {
        AssociationList list = getAssociation("TransformationSources");
        java.util.List copy = new java.util.ArrayList(values);
        list.clear();
        list.addAll(copy);
    }

    default AssociationList getTrees(boolean fetch) throws RemoteException, MdException {
        return getAssociation("Trees");
    }

    default AssociationList getPrompts() throws RemoteException, MdException {
        return getAssociation("Prompts");
    }
}
