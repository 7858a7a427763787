package com.valdaza.file.manager.filelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;

import com.valdaza.apps.root.Permissions;
import com.valdaza.apps.util.FileUtils;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.ThumbnailUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;

/**
 * <p>
 * FileInfo is an object responsible for holding information on a single file. In addition, it holds information such as file permissions, symlink, etc. This class can also represent files
 * from different sources such as zip, rar, tar, etc.
 * </p>
 */
public class FileInfo {

    /**
     * Says where an entry comes from; the File constructor always sets Folder.
     */
    public enum FileSource {
        Folder, Zip, Rar, Tar,
    }

    private File file;
    private String path;
    private String filename;
    private String displayName;
    private ZipEntry zipEntry;
    private String date;
    /**
     * Public and never set here; other code assigns it directly.
     */
    public String realPath;
    private String sizeStr;
    private String permissions;
    private String uid;
    private String gid;
    private String symlink;
    private String extension;
    private long lastModified;
    private long fileSize;
    private Drawable thumbnail;
    private Drawable fileIcon;
    private FileType.FileTypes fileType;
    public FileSource fileSource;
    private boolean isDirectory;
    private boolean isSelected;
    private boolean isSymlink;

    public FileInfo() {
    }

    public FileInfo(Context context, File file) {
        // Permission, owner and symlink data come from one lookup on the file, which must not be
        // null.
        Permissions.FilePermission fp = Permissions.getFilePermission(file);

        this.file = file;
        path = file.getAbsolutePath();
        permissions = fp.permissionLine;
        uid = fp.uid;
        gid = fp.gid;
        filename = file.getName();
        isSymlink = fp.isSymlink();
        lastModified = file.lastModified();
        // Formats lastModified with the default locale, for example "Jan 05, 2024 03:07:09 PM"; KK
        // is a 0-11 hour.
        date = new SimpleDateFormat("MMM dd, yyyy KK:mm:ss a").format(lastModified);
        fileSize = file.length();
        // The human-readable size is computed once here and is not updated by setFileSize.
        sizeStr = Formatter.formatFileSize(context, fileSize);
        isDirectory = file.isDirectory();
        symlink = fp.symlink;
        fileSource = FileInfo.FileSource.Folder;
        isSelected = false;
        // Set before the type and icon, because both are derived from it; the thumbnail helper
        // receives this partly built object.
        extension = FileUtils.getExtension(file);
        fileType = FileType.getFileType(extension);
        fileIcon = ThumbnailUtil.getThumbnail(context, this);
    }

    public String getCanonicalPath() {
        String canonicalRealPath;
        // Falls back to the stored absolute path when canonical resolution fails; getFile must not
        // be null.
        try {
            canonicalRealPath = getFile().getCanonicalPath();
        } catch (IOException ex) {
            canonicalRealPath = path;
        }
        return canonicalRealPath;
    }

    /**
     * Gets the formatted date string of the file's last modification date.
     * 
     * @return date :
     */
    public String getDate() {
        return date;
    }

    public String getDisplayName() {
        // Falls back to the file name when no display name was set; the result is cached.
        if (displayName == null) {
            displayName = getFilename();
        }
        
        return displayName;
    }

    /**
     * Gets the file object.
     * 
     * @return file :
     */
    public File getFile() {
        return file;
    }

    /**
     * Gets the file's icon.
     * 
     * @return fileIcon :
     */
    public Drawable getFileIcon() {
        return fileIcon;
    }

    /**
     * Gets the size of the file in bytes.
     * 
     * @return fileSize :
     */
    public long getFileSize() {
        return fileSize;
    }

    public FileType.FileTypes getFileType() {
        return fileType;
    }

    public String getFilename() {
        // Computed lazily for instances made with the empty constructor, which need setFile first
        // or this throws.
        if (filename == null) {
            filename = getFile().getName();
        }
        
        return filename;
    }

    public String getGid() {
        return gid;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getPath() {
        return path;
    }

    public String getPermissions() {
        return permissions;
    }

    /**
     * Gets the formatted file size string for the file.
     * 
     * @return sizeStr :
     */
    public String getSizeStr() {
        return sizeStr;
    }

    /**
     * Gets symlink of file if available.
     * 
     * @return symlink :
     */
    public String getSymlink() {
        return symlink;
    }

    /**
     * Gets the drawable thumbnail of the file if available, otherwise null.
     * 
     * @return thumbnail :
     */
    public Drawable getThumbnail() {
        return thumbnail;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Gets file's ZipEntry representation if available, otherwise null.
     * 
     * @return zipEntry :
     */
    public ZipEntry getZipEntry() {
        return zipEntry;
    }

    /**
     * Gets the extension of the file.
     * 
     * @return extension :
     */
    public String getExtension() {
        return extension;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * True for anything that is not a directory, including entries that do not exist.
     */
    public boolean isFile() {
        return !isDirectory;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isSymlink() {
        return isSymlink;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 
     * @param extension new value for extensions
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileIcon(Drawable fileIcon) {
        this.fileIcon = fileIcon;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(FileType.FileTypes fileType) {
        this.fileType = fileType;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setSizeStr(String sizeStr) {
        this.sizeStr = sizeStr;
    }

    public void setSymlink(String symlink) {
        this.symlink = symlink;
    }

    public void setSymlink(boolean isSymlink) {
        this.isSymlink = isSymlink;
    }

    public void setThumbnail(Drawable thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setZipEntry(ZipEntry zipEntry) {
        this.zipEntry = zipEntry;
    }

}
