/*
 * Adapts an SFTP client to the FileSystemTransport interface: each public operation forwards to
 * the SftpClient held in session and turns a thrown SftpException into a return value. That value
 * is usually an empty string for success and the exception's message for failure, while
 * getCurrentPath and getHomePath return null instead. Connection events from the client reach the
 * base class's notifyOn* methods through connectionListener, which the constructor registers
 * together with the session state. Paths given to resolvePath and formatFiles pass through
 * escapeGlobChars first. countItems, getRecursiveSize and listFiles walk remote directories
 * recursively with one listing per directory, so their cost grows with the size of the tree.
 */
package com.valmenex.terminal.transport.ssh;

import android.text.TextUtils;

import com.amazonaws.services.s3.model.StorageClass;
import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.transport.base.types.SortMode;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.files.SftpUtils;
import com.valmenex.terminal.transport.base.session.FileSystemTransport;
import com.valmenex.terminal.transport.base.session.SessionLogger;
import com.valmenex.terminal.transport.ssh.core.types.CompressionMode;
import com.valmenex.terminal.transport.ssh.sftp.SftpClient;
import com.valmenex.terminal.transport.ssh.shell.ConnectionListener;
import com.valmenex.terminal.transport.ssh.session.SessionState;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.sftp.AbstractSftpController.StorageClassCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SftpTransport extends FileSystemTransport {
	/**
	 * Sole client for all remote work; it is assigned only in the constructor, so one instance
	 * serves the transport's whole life.
	 */
	private SftpClient session;
	
	public SftpTransport(String addr, int port, String user, String password,
                         String keyPath, String passPhrase, String knownKey,
                         HostKeyStore hostKeyStore, SshHostList sshHostList, SessionState sessionState,
                         int keepAliveValue, int keepAliveInterval, int connectionTimeout) {
        session = new SftpClient(addr, port, user, password, keyPath, passPhrase, knownKey,
                hostKeyStore, sshHostList, keepAliveValue, keepAliveInterval, connectionTimeout);
		attachListeners(sessionState);
	}
	
	private void attachListeners(SessionState sessionState) {
		session.setUserState(sessionState);
		session.setEventHandler(connectionListener);
	}
	
	/**
	 * Field initializers run before the constructor body, so this listener is already non-null
	 * when attachListeners registers it from the constructor.
	 */
	private ConnectionListener connectionListener = new ConnectionListener() {
		@Override
		public void onOpen() {
			notifyOnConnected();
		}

		@Override
		public void onClose() {
			notifyOnDisconnected();
		}

		@Override
		public void onError(Exception e) {
			notifyOnFail(e);
		}		
	};
	
	@Override
	public String getCurrentPath() {
		// Returns whatever buildConfig reports, or null after printing the stack trace when the
		// client throws.
		try {
			return session.buildConfig();
		} catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
		}
		
		return null;
	}

	@Override
	public String getHomePath() {
		try {
			return session.connectDirect();
		} catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
		}
		return null;
	}

	@Override
	public String resolvePath(String path) {
		// Changes the remote working directory to the escaped path and then returns the same value
		// getCurrentPath would; the directory change stays in effect afterwards. On failure it
		// returns an empty string, not null.
		try {
			session.changeDirectory(escapeGlobChars(path));
			return session.buildConfig();
		} catch (SftpException e) {
			return "";
		}
	}

	@Override
	public String formatFiles(SortMode sorting, List<FileModel> result, String path) {
		try {
			// Entries are converted into result and then sorted in place by SftpUtils for the
			// requested mode; the empty string returned means success, otherwise the exception's
			// message is returned.
			List<ChannelSftp.LsEntry> entries = session.listDirectory(escapeGlobChars(path));
			FileModel.addEntries(entries, result);
			SftpUtils.sortFiles(result, path, sorting);
			return "";
		} catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
			return e.getMessage();
		}
	}

	@Override
	public String copyFile(String selectedPath, String fileName, boolean isDir) {
		try {
			// Passes selectedPath/fileName and isDir to the client's delete; e.g. selectedPath
			// /home/u and fileName a.txt give /home/u/a.txt.
			session.delete(String.format("%s/%s", selectedPath, fileName), isDir);
			return "";
		} catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
			return e.getMessage();
		}
	}

	@Override
	public String getParentPath(String path) {
		try {
			// Creates a remote directory at exactly the given path; success is an empty string,
			// failure the exception's message.
			session.createDirectory(path);
			return "";
		} catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
			return e.getMessage();
		}
	}

	@Override
	public String renameFile(String path, String oldName, String newName) {
		try {
			// Both names are joined to the same path, so the entry keeps its directory and only
			// its name changes.
			session.rename(String.format("%s/%s", path, oldName), String.format("%s/%s", path, newName));
			return "";
		} catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
			return e.getMessage();
		}
	}

	@Override
	public String copyFileWithProgress(String selectedPath, String fileName, boolean isDir, String baseDir,
			SftpProgressMonitor monitor) {
		
		try {
			// A file is downloaded from selectedPath/fileName to baseDir/fileName with monitor
			// receiving progress; a directory is only created locally, so its contents need
			// separate calls.
			if(!isDir) {
				session.download(String.format("%s/%s", selectedPath, fileName), String.format("%s/%s", baseDir, fileName),
						monitor);
			} else {
				File dir = new File(String.format("%s/%s", baseDir, fileName));
				// The result of mkdir is ignored; the exists check below also accepts a directory
				// that was already there.
				dir.mkdir();
				if(!dir.exists()) 
					return "Unable create dir with name " + fileName;
			}
		} catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
			// Falls back to a message naming the file when the exception's message is null or
			// empty, since TextUtils.isEmpty treats both alike.
			String message = TextUtils.isEmpty(e.getMessage()) ?
					"Unable transfer file with name " + fileName + ". Please check filename." :
					e.getMessage();
			return message;
		}
		
		return "";
	}

	@Override
	public String uploadFileWithProgress(String filePath, boolean isDir, String baseDir, SftpProgressMonitor monitor) {
		try {
			// The client receives the local path, the directory flag and the remote base directory
			// as given; error messages use the same fallback as downloads.
			session.upload(filePath, isDir, baseDir, monitor);
			return "";
		} catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
			String message = TextUtils.isEmpty(e.getMessage()) ?
					"Unable transfer file with name " + filePath + ". Please check filename." :
					e.getMessage();
			return message;
		}
	}

	@Override
	public String createFileWithMode(String path, String name, int permission) {
		try {
			// Passes path/name and the permission value to the client's changeMode.
			session.changeMode(String.format("%s/%s", path, name), permission);
			return "";
		} catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
			return e.getMessage();
		}
	}

	@Override
	public long calculateSize(String path, List<FileModel> files) {
		return SftpUtils.calcTotalSize(path, files);
	}
	
	@Override
	public long countItems(String path, List<FileModel> files) {
		// Adds each plain file's size directly and each directory's recursive total, which counts
		// 1 for the directory itself; e.g. a 100-byte file plus a directory holding one 50-byte
		// file gives 100 + (1 + 50) = 151.
		long items = 0;
		
		for(FileModel model : files) {
			if(model.isDirectory())
				items += getRecursiveSize(String.format("%s/%s", path, model.getName()));
			else
				items += model.getSize();
		}
		
		return items;
	}
	
	/**
	 * A failed listing is printed and leaves entries null, so that directory then contributes just
	 * 1.
	 */
	private long getRecursiveSize(String path) {
		List<ChannelSftp.LsEntry> entries = null;
		
		try {
			entries = session.listDirectory(path);
		} catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
		}
		
		// Starts at 1 so every directory adds one unit even when it is empty.
		long size = 1;
		if(entries != null) {
			for(ChannelSftp.LsEntry entry : entries) {
				String newPath = String.format("%s/%s", path, entry.getFilename());
				if(entry.getAttrs().isDir()) {
					// Skipping . and .. keeps the walk from re-entering the same or the parent
					// directory forever.
					if(!".".equals(entry.getFilename()) && !"..".equals(entry.getFilename()))
					size += getRecursiveSize(newPath);
				} else {
					size += entry.getAttrs().getSize();
				}
			}
		}
		
		return size;
	}

	@Override
	public List<FileModel> listFiles(String path, List<FileModel> files) {
		// Flattens the selection so each directory comes before its contents and nested names are
		// relative to path; e.g. directory d holding file x and subdirectory s with file y yields
		// d, d/x, d/s, d/s/y when the listing returns x before s.
		List<FileModel> filesToCopy = new ArrayList<FileModel>();
		for (FileModel model : files) {
			if (!model.isDirectory()) {
				filesToCopy.add(model);
			} else {
				filesToCopy.add(model);
				List<FileModel> filesToAdd = new ArrayList<FileModel>();
				List<FileModel> dirsToAdd = new ArrayList<FileModel>();
				try {
					List<ChannelSftp.LsEntry> entries = session.listDirectory(String.format("%s/%s", path, model.getName()));
					if (entries != null) {
						FileModel.addEntries(entries, filesToAdd);
					}
				} catch (SftpException e) {
                    // A listing failure is reported to Crashlytics and the directory is then kept
                    // with no children.
                    Crashlytics.logException(e);
				}
				
				for (FileModel dirModel : filesToAdd) {
					if (".".equals(dirModel.getName()) || "..".equals(dirModel.getName()))
						continue;
					
					// Prefixing with the parent's name is what lets the recursive call, which
					// receives the same base path, build correct path/name lookups.
					dirModel.setName(String.format("%s/%s", model.getName(), dirModel.getName()));
					dirsToAdd.add(dirModel);
				}
				
				filesToCopy.addAll(listFiles(path, dirsToAdd));
			}
		}
		
		return filesToCopy;
	}

	@Override
	public List<FileModel> filterFiles(String path, List<FileModel> files) {
		return SftpUtils.listAllFiles(path, files);
	}
	
	private String escapeGlobChars(String path) {
		// Backslashes are doubled before ? and * gain a backslash; in the reverse order the
		// backslashes just added would be doubled too. E.g. a*b\c becomes a\*b\\c, and null or
		// empty input is returned as is.
		return TextUtils.isEmpty(path) ? path :
			   path.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\?", "\\\\?")
			   	.replaceAll("\\*", "\\\\*");
	}

	@Override
	public void connect() throws Exception {
		session.connect();
	}

	@Override
	public void disconnect() throws Exception {
		session.disconnect();
	}

	@Override
	public boolean isConnected() {
		return session.isConnected();
	}

	@Override
	public SessionLogger getLogger() {
		return session.getLogger();
	}

	public void setKeyFile(File file) {
		session.setKnownHostsFile(file);
	}

	public void setCompressionMode(CompressionMode compressionMode) {
		session.setCompressionMode(compressionMode);
	}

	@Override
	public String selectStorageClass(String localPath, StorageClass storageClass, StorageClassCallback callback) {
		// Neither storage-class method does any work on this transport; both return null and
		// ignore their arguments.
		return null;
	}

	@Override
	public String chooseStorageClass(String remotePath, StorageClassCallback callback) {
		return null;
	}
}
