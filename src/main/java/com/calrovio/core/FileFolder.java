/*
 * Stores a named folder whose links hold child folders and files, and resolves slash-separated
 * paths to folders. Path lookup normalises the path, matches the first segment by name
 * case-insensitively, then recurses into that folder's linked subfolders for each later segment,
 * returning null as soon as a segment is not found. getPermission merges, by bitwise OR, the file
 * and folder masks of every linked FileFolderPermission whose user group is the default group or
 * one linked to the user.
 */
package com.calrovio.core;

import com.calrovio.core.annotation.Column;

public class FileFolder extends StoredObject implements Detail {
  private String name;

  public static void columns(Columns columns) {
    columns.add("Name", "text");
  }

  public static void indices(Indices indices) {
    indices.add("Name");
  }

  public static String[] links() {
    return new String[] { "Folders|com.calrovio.core.FileFolder|Name||0",
                          "Files|com.calrovio.core.FileData|Name||0" };
  }

  public void setName(String name) {
    this.name = name;
  }

  @Column(order = 1)
  public String getName() {
    return name;
  }

  @Override
  public void validateData() throws Exception {
    // Slashes are rejected because get treats them as path separators, so such a name could never
    // be resolved.
    if (StringUtility.isWhite(name) || name.contains("/")) throw new Invalid_Value("Name");
    super.validateData();
  }

  @Override
  public Id getUniqueId() {
    return getId();
  }

  @Override
  public void copyValuesFrom(Detail detail) {
  }

  @Override
  public boolean isDetailOf(Class<? extends StoredObject> masterClass) {
    if (masterClass == FileFolder.class) return true;
    return false;
  }

  public FileFolderPermission getPermission(SystemUser user) {
    FileFolderPermission p = new FileFolderPermission();

    // Administrators get a fixed mask in both fields without any link being consulted.
    if (user.isAdmin()) {
      p.setFilePermission(65535);
      p.setFolderPermission(65535);
      return p;
    }

    SystemUserGroup dg = SystemUserGroup.getDefault();

    // Non-admins start from 0, so a user matching no linked group ends with no permission at all.
    p.setFilePermission(0);
    p.setFolderPermission(0);
    for (FileFolderPermission ffp : listLinks(FileFolderPermission.class)) {
      for (SystemUserGroup g : ffp.listLinks(SystemUserGroup.class)) {
        if ((dg != null && g.equals(dg)) || user.existsLink(g.getId())) {
          p.setFilePermission(ffp.getFilePermission() | p.getFilePermission());
          p.setFolderPermission(ffp.getFolderPermission() | p.getFolderPermission());
        }
      }
    }
    return p;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Collapses repeated slashes, then strips one leading and one trailing slash; "//a///b/" becomes
   * "/a//b/", then "/a/b/", then "a/b".
   */
  private static String sanitize(String path) {
    if (path == null) path = "";
    while (path.contains("//")) path = path.replace("//", "/");
    if (path.startsWith("/")) path = path.substring(1);
    if (path.endsWith("/"))   path = path.substring(0, path.length() - 1);
    return path;
  }

  // Lower-cased and quote-escaped for the case-insensitive SQL match
  private static String condition(String name) {
    return name.toLowerCase().replace("'", "''");
  }

  private static FileFolder folder(String name) {
    return list(FileFolder.class, "lower(Name)='" + condition(name) + "'").single(false);
  }

  private static FileFolder folder(FileFolder folder, String name) {
    return folder.listLinks(FileFolder.class, "lower(Name)='" + condition(name) + "'").single(false);
  }

  public static FileFolder get(String path) {
    path = sanitize(path);

    int p = path.indexOf('/');
    if (p < 0) {
      // A single segment is matched against every folder by name, not only against folders without
      // a parent.
      return folder(path);
    }

    FileFolder ff = folder(path.substring(0, p));
    return ff == null ? null : get(ff, path.substring(p +1));
  }

  public static FileFolder get(FileFolder folder, String path) {
    // A null folder means the path is resolved from the unparented lookup instead.
    if (folder == null) {
      return get(path);
    }

    path = sanitize(path);

    int p = path.indexOf('/');
    if (p < 0) {
      return folder(folder, path);
    }

    FileFolder ff = folder(folder,path.substring(0, p));
    return ff == null ? null : get(ff, path.substring(p +1));
  }
}
