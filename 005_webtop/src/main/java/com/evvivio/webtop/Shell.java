/*
 * Runs a command and returns its standard output as a list of lines, either on a remote host over
 * SSH through JSch or locally through /bin/sh. Constructors that take host, user and password
 * create a JSch instance, and its presence alone routes execute to the SSH path. The SSH session
 * opens lazily on the first execute and is reused while still connected. execute is synchronized,
 * so commands share that session one at a time.
 */
package com.evvivio.webtop;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class Shell {
    /**
     * Null selects local execution; the no-argument constructor and non-ssh URIs leave it null.
     */
    JSch jsch=null;
    String user;
    String host;
    /**
     * Only the five-argument constructor changes this default.
     */
    int port=22;
    String password;
    Session session=null;
    String log=null;
    
    
    public Shell() {
    }
    
    public Shell(String shellUri) throws URISyntaxException {
        URI uri=new URI(shellUri);
        if (uri.getScheme().equals("ssh")) {
            String[] tokens=StringUtils.split(uri.getUserInfo(),":");
            initRemoteShell(uri.getHost(),tokens[0],tokens[1]);
        }
    }
    
    public Shell(String host,String user,String password) throws Exception {
        initRemoteShell(host,user,password);
    }
    
    /**
     * A remote shell on the given SSH port. privateKey is the path of a private key file offered
     * before the password; null means password authentication only.
     */
    public Shell(String host,int port,String user,String password,String privateKey) throws JSchException {
        // Must run first: it creates the JSch instance that addIdentity is called on.
        initRemoteShell(host,user,password);
        this.port=port;
        if (privateKey != null) jsch.addIdentity(privateKey);
    }
    
    private void initRemoteShell(String host,String user,String password) {
        this.host=host;
        this.user=user;
        this.password=password;
        jsch=new JSch();
    }
    
    /**
     * A new session is opened only when none exists or the previous one dropped, and the host key
     * is checked against known_hosts under the user's home .ssh folder.
     */
    private void verifySession() throws JSchException {
        if (session == null || !session.isConnected()) {
            jsch.setKnownHosts(System.getProperty("user.home")+File.separator+".ssh"+File.separator+"known_hosts");
            session=jsch.getSession(user,host,port);
            session.setUserInfo(new SSHUserInfo(password));
            session.connect();
        }
    }
    
    // Runs the command over SSH when a remote shell is configured, locally otherwise
    public synchronized ArrayList<String> execute(String cmd) throws JSchException, IOException, InterruptedException {
        ArrayList<String> al=new ArrayList<>();
        
        if (jsch != null) {
            verifySession();

            // Each command gets its own exec channel over the shared session.
            ChannelExec exec=(ChannelExec) session.openChannel("exec");
            
            exec.setCommand(cmd);
            exec.setInputStream(null);
            // Remote error output goes to this process's stderr and never into the returned list.
            exec.setErrStream(System.err);
            
            // The stream is taken before connect so no early output is missed.
            BufferedReader br=new BufferedReader(new InputStreamReader(exec.getInputStream()));

            exec.connect();
            
            String line=null;
            while ((line=br.readLine()) != null) {
                al.add(line);
            }
            br.close();
    
            // Only the channel closes; the session stays open for later commands.
            exec.disconnect();
        } else {
            // Through sh, as the SSH side runs it: the callers quote their arguments for a shell.
            Process p=new ProcessBuilder("/bin/sh","-c",cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();

            BufferedReader br=new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line=null;
            while ((line=br.readLine()) != null) {
                al.add(line);
            }

            // Output is drained before waiting, so a large output cannot stall the child on a full
            // pipe.
            p.waitFor();
        }
        return al;
    }
}
