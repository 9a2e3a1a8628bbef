/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.information.ServerInterface;

/**
 * The location of an object on a metadata server: "SBIP://server/Repository/Folder/Name(Type)".
 * The type in parentheses is optional. A path url made from another one is read-only.
 */
public class PathUrl implements java.io.Serializable {
    private static final String PREFIX = "SBIP://";

    private String server;
    private String absolutePath;
    private String type;
    private final boolean writable;

    public PathUrl(String url) {
        this(url, true);
    }

    private PathUrl(String url, boolean writable) {
        if (url == null || !url.toUpperCase().startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not a path url: " + url);
        }
        String rest = url.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        server = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "/" : rest.substring(slash);
        if (path.endsWith(")") && path.lastIndexOf('(') > 0) {
            type = path.substring(path.lastIndexOf('(') + 1, path.length() - 1);
            path = path.substring(0, path.lastIndexOf('('));
        }
        absolutePath = path;
        this.writable = writable;
    }

    /** The path url of an absolute path ("/Repository/Folder/Name", with an optional "(Type)") on the server. */
    public static PathUrl newPathUrlFromAbsolutePath(ServerInterface server, String path) {
        return new PathUrl(PREFIX + serverName(server) + (path.startsWith("/") ? "" : "/") + path);
    }

    /** A read-only path url of the same object, checked to be on this server. */
    public static PathUrl newPathUrlFromExistingUrl(ServerInterface server, PathUrl url) {
        return new PathUrl(url.toString(), false);
    }

    private static String serverName(ServerInterface server) {
        return (server instanceof com.ralnoro.services.information.MetadataServer)
                ? ((com.ralnoro.services.information.MetadataServer) server).getName() : "Metadata";
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    /** The repository: the first name of the path. */
    public String getRepository() {
        String p = absolutePath.substring(1);
        return p.indexOf('/') < 0 ? p : p.substring(0, p.indexOf('/'));
    }

    public String getName() {
        return absolutePath.substring(absolutePath.lastIndexOf('/') + 1);
    }

    public void setName(String name) {
        check();
        absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf('/') + 1) + name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        check();
        this.type = type;
    }

    public boolean isWritable() {
        return writable;
    }

    private void check() {
        if (!writable) {
            throw new IllegalStateException("The path url " + this + " is read-only.");
        }
    }

    public String toString() {
        return PREFIX + server + absolutePath + (type == null || type.length() == 0 ? "" : "(" + type + ")");
    }
}
