/*
 * Holds the string keys the VFS service uses to look up its messages. The vfs.pub keys cover wrong
 * password, email and code replies, the code message and mail, and the expiry message.
 */
package com.evvivio.webtop.vfs;

public class VfsLocaleKey {		   
    public static final String SERVICE_DESCRIPTION="service.description";
    public static final String VFS_MYCLOUD="vfs.mycloud";
    public static final String VFS_NAMEEXISTS="vfs.nameexists";
    public static final String VFS_CONTAINSELEMENTS="vfs.foldercontainselements";
    
	public static final String VFS_WRONGPASSWORD="vfs.pub.wrongpassword";
	public static final String VFS_WRONGEMAIL="vfs.pub.wrongemail";
	public static final String VFS_WRONGCODE="vfs.pub.wrongcode";
	public static final String VFS_CODEMESSAGE="vfs.pub.codemessage";
	public static final String VFS_CODEMAILSUBJECT="vfs.pub.codemailsubject";
	public static final String VFS_CODEMAILMSG="vfs.pub.codemailmsg";
	public static final String VFS_EXPIREDMSG="vfs.pub.expiredmsg";
}
