/*
 * Holds the folder and file permission bit masks granted to a linked user group on a file folder,
 * whose detail it is. Both masks default to 1 and are turned into readable text by
 * StringUtility.bitsValue against bit names from ObjectPermission, while FileFolder.getPermission
 * ORs these masks across the groups that apply to a user.
 */
package com.calrovio.core;

import com.calrovio.core.annotation.Column;

public class FileFolderPermission extends StoredObject implements Detail {
  /**
   * Both name tables come from the same call, so folder and file bits are described with the same
   * names.
   */
  private static String[] folderPermissionBitValues = ObjectPermission.getPermissionBitValues();
  private static String[] filePermissionBitValues = ObjectPermission.getPermissionBitValues();

  private int folderPermission = 1;
  private int filePermission = 1;

  public static void columns(Columns columns) {
    columns.add("FolderPermission", "int");
    columns.add("FilePermission", "int");
  }

  public static String[] links() {
    return new String[] { "User Group|SystemUserGroup|||0" };
  }

  public void setFolderPermission(int folderPermission) {
    this.folderPermission = folderPermission;
  }

  @Column(order = 1, required = false)
  public int getFolderPermission() {
    return folderPermission;
  }

  public static String[] getFolderPermissionBitValues() {
    return folderPermissionBitValues;
  }

  public static String getFolderPermissionValue(int value) {
    return StringUtility.bitsValue(value, getFolderPermissionBitValues());
  }

  public String getFolderPermissionValue() {
    return getFolderPermissionValue(folderPermission);
  }

  public void setFilePermission(int filePermission) {
    this.filePermission = filePermission;
  }

  @Column(order = 2, required = false)
  public int getFilePermission() {
    return filePermission;
  }

  public static String[] getFilePermissionBitValues() {
    return filePermissionBitValues;
  }

  public static String getFilePermissionValue(int value) {
    return StringUtility.bitsValue(value, getFilePermissionBitValues());
  }

  public String getFilePermissionValue() {
    return getFilePermissionValue(filePermission);
  }

  @Override
  public void validateData() throws Exception {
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

  /**
   * Joins the two labelled descriptions with a comma when both are present, keeps only the
   * non-empty one otherwise, and returns "No permission" when both masks describe to empty text.
   */
  @Override
  public String toString() {
    String p1 = getFolderPermissionValue();
    if (!p1.isEmpty()) p1 = "Folders: " + p1;

    String p2 = getFilePermissionValue();
    if (!p2.isEmpty()) p2 = "Files: " + p2;

    if (p1.isEmpty() && p2.isEmpty()) return "No permission";
    if (!p1.isEmpty() && !p2.isEmpty()) return p1 + ", " + p2;
    return p1 + p2;
  }
}
