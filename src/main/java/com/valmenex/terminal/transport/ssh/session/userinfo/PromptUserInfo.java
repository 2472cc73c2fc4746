/*
 * Answers JSch's authentication callbacks from a SessionState shared with another thread. Each
 * prompt method hands the message to the state while holding the shared lock and, if the state
 * accepts it, blocks in lock.wait() until some other thread calls notify on the same lock, then
 * reads the outcome back from the state. Passwords and passphrases come from the state's getSuffix
 * and getPrefix. A null state makes every method return at once with null, false or nothing.
 */
package com.valmenex.terminal.transport.ssh.session.userinfo;

import com.valmenex.terminal.transport.ssh.session.SessionState;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

public final class PromptUserInfo implements UIKeyboardInteractive, UserInfo {
	private SessionState credentials;
	/**
	 * Must be the same object the answering thread notifies on; wait is called only while holding
	 * it, as Object.wait requires.
	 */
	private Object lock;
	
	public PromptUserInfo(SessionState credentials, Object lock) {
		this.credentials = credentials;
		this.lock = lock;
	}
	
	@Override
	public String getPassphrase() {
        if (credentials == null) {
            return null;
        }

		return credentials.getPrefix();
	}

	@Override
	public String getPassword() {
        if (credentials == null) {
            return null;
        }

		return credentials.getSuffix();
	}

	@Override
	public boolean promptPassword(String message) {
        if (credentials == null) {
            return false;
        }

		synchronized (lock) {
			// If the state refuses the message the prompt is declined at once without waiting; an
			// interrupt ends the wait early and the result is read anyway.
			if(!credentials.sendPrefix(message)) return false;
			
			//waiting for user interaction
			try {
				lock.wait();
			} catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
			}	
		}
		
		// The answer is whatever isCancelled reports after the wait, so the state alone decides
		// whether authentication continues.
		return credentials.isCancelled();
	}

	@Override
	public boolean promptPassphrase(String message) {
        if (credentials == null) {
            return false;
        }

		synchronized (lock) {
			if(!credentials.sendSuffix(message)) return false;
			
			//waiting for user interaction
			try {
				lock.wait();
			} catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
			}	
		}
		
		return credentials.isCancelled();
	}

	@Override
	public boolean promptYesNo(String message) {
        if (credentials == null) {
            return false;
        }

		synchronized (lock) {
			if(!credentials.sendInput(message)) return false;
			
			//waiting for user interaction
			try {
				lock.wait();
			} catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
			}	
		}
		
		return credentials.isCancelled();
	}

	@Override
	public void showMessage(String message) {
        if (credentials == null) {
            return;
        }

        credentials.handleOutput(message);
	}

	@Override
	public String[] promptKeyboardInteractive(String destination, String name, String instruction,
			String[] prompt, boolean[] echo) {

        if (credentials == null) {
            return null;
        }

		synchronized (lock) {
			// Only the first prompt is passed on and a single answer is returned, whatever the
			// number of prompts in the array.
			if(!credentials.sendCommand(prompt[0])) return null;
			
			//waiting for user interaction
			try {
				lock.wait();
			} catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
			}	
		}
		
		String command = credentials.getCommand();
		String[] commands = new String[] { command };
		return commands;
	}
}
