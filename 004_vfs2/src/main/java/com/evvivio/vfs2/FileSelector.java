package com.evvivio.vfs2;

import org.apache.commons.vfs2.FileDepthSelector;
import org.apache.commons.vfs2.FileSelectInfo;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;

/**
 * Selects the direct children of a folder, optionally excluding folders or
 * files. Subclasses may override <code>accept</code> to refine the selection.
 */
public class FileSelector extends FileDepthSelector {

    /**
     * Allowed file types.
     */
    private boolean allowFolders = true;
    private boolean allowFiles = true;

    // Convenience: direct parent-child relation
    public FileSelector(boolean allowFolders, boolean allowFiles) {
        // Depth 1 to 1 takes only the direct children; the base folder itself (depth 0) is never
        // selected.
        super(1, 1);
        this.allowFolders = allowFolders;
        this.allowFiles = allowFiles;
    }

    @Override
    public boolean includeFile(FileSelectInfo fileInfo) {
        // The depth check runs first, so accept only ever sees direct children.
        if (!super.includeFile(fileInfo)) {
            return false;
        }
        return accept(fileInfo);
    }

    public boolean accept(FileSelectInfo fileInfo) {
        try {
            if (!allowFolders && fileInfo.getFile().getType() == FileType.FOLDER) {
                return false;
            }
            if (!allowFiles && fileInfo.getFile().getType() == FileType.FILE) {
                return false;
            }
            return true;
        } catch (FileSystemException ex) {
        }
        // A FileSystemException while reading the type ends up here, so an entry whose type cannot
        // be read is excluded.
        return false;
    }

    /**
     * Set whether all folders are allowed or not.
     *
     * @param allow
     */
    public void setAllowFolders(boolean allow) {
        allowFolders = allow;
    }

    /**
     * Set whether all files are allowed or not.
     *
     * @param allow
     */
    public void setAllowFiles(boolean allow) {
        allowFiles = allow;
    }
}
