/*
 * Runs a polling daemon that takes newsletter messages out of IMAP "out" folders and hands each
 * one to a MessageWorker thread. main loads a Configuration from the file named on the command
 * line and starts run on a new thread. Each cycle, run asks getFolders for out/sent folder pairs,
 * which rereads account settings from the database every refresh cycles and otherwise reuses a
 * cache. For each out folder it skips messages scheduled for later, copies the rest to the sent
 * folder, flags them deleted, starts a worker, and closes the folder with expunge before sleeping.
 * A single IMAP Store is shared and is reconnected on demand by ensureStoreConnected.
 */
package com.evvivio.webtop.newsletter.daemon;

import com.evvivio.commons.db.DbUtils;
import com.evvivio.webtop.bol.OServiceSetting;
import com.evvivio.webtop.bol.OUser;
import com.evvivio.webtop.dal.ServiceSettingsDb;
import com.evvivio.webtop.newsletter.dal.UsersDb;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Main implements Runnable
{ 
  /**
   * Guards the swap of _foldersCache contents. The cache is keyed by full out-folder name, so
   * accounts that resolve to the same out folder share a single entry.
   */
  private final Object _cacheMutex = new Object();
  private HashMap<String,FoldersBag> _foldersCache = new HashMap<String,FoldersBag>();

  /**
   * Out folder to poll, optional folder that processed messages are copied to, and the account
   * address passed to each MessageWorker.
   */
  private class FoldersBag
  {
    public Folder outFolder = null;
    public Folder sentFolder = null;
    public Address email = null;

    public FoldersBag()
    {

    }

    public FoldersBag(Folder outFolder,Folder sentFolder,Address email)
    {
      this.outFolder = outFolder;
      this.sentFolder = sentFolder;
      this.email = email;
    }
  }

  /**
   * Set by --debug, by the config root's debug attribute, or by its test attribute; here test only
   * triggers the startup notice.
   */
  public static boolean debug = false;
  public static boolean test  = false;

  /**
   * This is the JVM's live system Properties object, so the relay settings the constructor puts
   * into it are visible process-wide.
   */
  Properties props = System.getProperties();
  Session    session = Session.getDefaultInstance(props);
  Configuration config = null;
  Store store = null;

  public static void main(String[] args)
    throws Exception
  {
    // At least one argument is required; with "--debug" it must come first and the config path
    // second, e.g. "--debug conf.xml".
    String conffile = args[0];
    if (args[0].equals("--debug")) {
      debug = true;
      conffile = args[1];
    }

    Configuration config = new Configuration();
    FileInputStream fin = new FileInputStream(conffile);
    // The stream is closed only when load succeeds; any load failure ends main with the exception.
    config.load(fin);
    fin.close();

    Main m = new Main(config);
    System.out.print("Northwind Newsletter daemon starting...");
    System.out.flush();
    Thread t = new Thread(m);
    // main returns right after starting the thread; the polling thread is not a daemon thread, so
    // the JVM keeps running.
    t.start();
    System.out.println("done.");
  }

  public Main(Configuration config)
    throws Exception
  {
    this.config = config;
    // Properties extends Hashtable, so a configuration without a relay element (null host) makes
    // this put throw NullPointerException.
    props.put("mail.smtp.host",config.getRelayHost());
    props.put("mail.smtp.port",""+config.getRelayPort());

    // The store is only created here; it connects lazily in ensureStoreConnected, using "imaps"
    // when the imap element set ssl.
    store = session.getStore(config.isImaps() ? "imaps" : "imap");

    if (test)
      System.out.println("Test mode active: will not send any email to selected recipients.");


  }

  /**
   * Any exception escaping the loop prints a trace and ends polling for good.
   */
  public void run()
  {
    try {
      long sleep = config.getSleep();
      int count = 0;
      boolean reload = false;
      String[] headers = null;

      for(;;) {
        reload = false;
        // Example with refresh 100: the first cycle reloads and leaves count at 99, the next 99
        // cycles reuse the cache, then count reaches 0 and a reload follows. A refresh of zero or
        // less reloads on every cycle.
        if (count <= 0) {
          count = config.getRefresh();
          reload = true;
        }
        count--;

        for(FoldersBag foldersBag : getFolders(reload)) {
          // Checked before every folder, because the connection may have dropped during the sleep
          // or while the previous folder was handled.
          ensureStoreConnected();
          // Opened read-write because messages get the DELETED flag; the finally block closes with
          // expunge, so flagged messages are removed even if a later step throws.
          foldersBag.outFolder.open(Folder.READ_WRITE);
          try {

          if (debug)
            System.out.println(MessageFormat.format("Checking folder ''{0}''",foldersBag.outFolder.getFullName()));

          Message[] messages = foldersBag.outFolder.getMessages();
          if (messages.length > 0) {
            if (debug)
              System.out.println(MessageFormat.format("Found {0} messages..",messages.length));

            for(Message msg : messages) {
              //check if message has schedule headers, if so, skip it until its date time is reached
              headers = msg.getHeader("X-Newsletter-Schedule");
              // Scheduling applies only to a single header with exactly "true"; if the date header
              // is missing or repeated, the message is sent right away.
              if(headers!=null && headers.length==1 && headers[0].equals("true"))
              {
                headers = msg.getHeader("X-Newsletter-Schedule-DateTime");
                if(headers!=null && headers.length==1)
                {
                  // The date is parsed in the JVM's default time zone. A message with an
                  // unparsable value is skipped and left in the folder.
                  DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                  Date schedule = null;
                  try {
                    schedule = df.parse(headers[0]);
                  }
                  catch(ParseException pex) {
                    if (debug) pex.printStackTrace();
                    continue;
                  }

                  // A message whose time has not come is left untouched in the folder and checked
                  // again on the next cycle.
                  if(new Date().before(schedule))
                  {
                    if (debug)
                      System.out.println(MessageFormat.format("Message delayed due to schedulation..",messages.length));
                    //skip this message and continue with the next
                    continue;
                  }
                }
              }

              // Copies the message before the original is flagged deleted and later expunged when
              // the folder closes; the worker gets only this copy.
              MimeMessage xmsg = new MimeMessage((MimeMessage)msg);
              msg.setFlag(Flags.Flag.SEEN,true);

              // A copy is kept only when the account has a sent folder that exists on the server.
              if ((foldersBag.sentFolder != null) && foldersBag.sentFolder.exists())
                foldersBag.outFolder.copyMessages(new Message[] { msg }, foldersBag.sentFolder);

              msg.setFlag(Flags.Flag.DELETED,true);
              // One new thread per message, with no limit and no join; run goes straight on to the
              // next message.
              MessageWorker mw = new MessageWorker(msg.getSubject(),config,session,xmsg,foldersBag.email);
              Thread engine = new Thread(mw);
              engine.start();
            }
          }
          }
          finally {
          foldersBag.outFolder.close(true);
          }
        }
        if (debug) System.out.println("Sleeping...");
        // sleep is static, so this pauses the polling thread for the configured milliseconds.
        Thread.currentThread().sleep(sleep);
      }
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Removes the prefix plus one more character, taken to be the separator. Example: "Shared/out"
   * with prefix "Shared" gives "out"; a name without the prefix is returned unchanged.
   */
  private String stripImapPrefix(String folderName, String prefix)
  {
    if (folderName.startsWith(prefix))
      return folderName.substring(prefix.length()+1);
    else
      return folderName;
  }

  private ArrayList<FoldersBag> getFolders(boolean reload)
  {
    Connection con = null;
    ArrayList<OServiceSetting> settings = null;

    if (reload) {
      HashMap<String,FoldersBag> newCache = new HashMap<String,FoldersBag>();
      boolean loaded = false;

      try {
        con = config.getWtDataSource().getConnection();
        // Each row is one account's out-folder setting for the newsletter service; domain, service
        // and login identify the account.
        settings = ServiceSettingsDb.selectByServiceSetting(con,"newsletter","account.fout");

        for(OServiceSetting setting : settings) {
          ensureStoreConnected();
          char sep = store.getDefaultFolder().getSeparator();
          OServiceSetting sentSetting = null;
          OServiceSetting emailSetting = null;
          
          //Read auxiliary account settings
          try{
            if(debug) System.out.println(MessageFormat.format("Getting email (''account.femail'') service setting for login ''{0}''", setting.login));
          
            // Errors while reading these two settings are swallowed; a missing sent setting throws
            // into the catch below after emailSetting is already set, so the account is kept
            // without a sent folder.
            emailSetting = ServiceSettingsDb.selectByDomainServiceLoginSetting(con,setting.domain,setting.service,setting.login,"account.femail");
            
            if(debug) System.out.println(MessageFormat.format("Getting sent folder (''account.fsent'') service setting for login ''{0}''", setting.login));
          
            sentSetting = ServiceSettingsDb.selectByDomainServiceLoginSetting(con,setting.domain,setting.service,setting.login,"account.fsent");
            if (sentSetting == null) 
              throw new Exception(MessageFormat.format("Unable to find ''account.fsent'' service setting for login ''{0}''.",setting.login));
          }
          catch(Exception ex){
            if(debug) ex.printStackTrace();
          }

          // Accounts without a non-blank sender address are skipped.
          if(emailSetting==null || emailSetting.value==null || emailSetting.value.trim().length()==0)
            continue;
          
          if(debug) System.out.println("Building IMAP folders names..");
          
          String outFolderName = null;
          String sentFolderName = null;
          // altPrefix is optional: without it every value names a folder of the user's own mailbox.
          if (config.getImapAltPrefix() != null && setting.value.startsWith(config.getImapAltPrefix())) {
            // Example with altPrefix "Shared", userPrefix "user" and separator '/': value
            // "Shared/out" becomes "user/out".
            outFolderName = MessageFormat.format("{0}"+sep+"{1}",config.getImapUserPrefix(),stripImapPrefix(setting.value,config.getImapAltPrefix()));
            if (sentSetting != null) sentFolderName = MessageFormat.format("{0}"+sep+"{1}",config.getImapUserPrefix(),stripImapPrefix(sentSetting.value,config.getImapAltPrefix()));
          }
          else {
            try{
              // Otherwise the folder lies in the user's own mailbox, e.g. "user/login1/out", using
              // mailusername or, if that is blank, the login. Any lookup failure skips the
              // account.
              OUser user = UsersDb.selectByDomainLogin(config.getWtDataSource(),setting.domain,setting.login);
              String mailusername = user.mailusername;
              if (mailusername == null || mailusername.trim().length()==0)
                mailusername = user.login;

              outFolderName = MessageFormat.format("{0}"+sep+"{1}"+sep+"{2}",config.getImapUserPrefix(),mailusername,setting.value);
              if (sentSetting != null) sentFolderName = MessageFormat.format("{0}"+sep+"{1}"+sep+"{2}",config.getImapUserPrefix(),mailusername,sentSetting.value);
            }
            catch(Exception ex){
              if(debug) System.out.println(ex.getMessage());
              continue;
            }
          }
          String adomain = config.getAppendDomain();
          if (adomain != null) {
            // Both names get "@" plus the configured domain appended.
            outFolderName = outFolderName+"@"+adomain;
            sentFolderName = sentFolderName+"@"+adomain;
          }

          if (debug) System.out.println("outFolderName="+outFolderName);
          if (debug) System.out.println("sentFolderName="+sentFolderName);

          // The first account that resolves to a given out-folder name is kept; later ones with
          // the same name are ignored.
          if (!newCache.containsKey(outFolderName)) {
            FoldersBag folders = new FoldersBag();
            try {
              // An address that InternetAddress rejects skips the account.
              folders.email = new InternetAddress(emailSetting.value);
            }
            catch(AddressException ex) {
              if(debug) ex.printStackTrace();
              continue;
            }
            folders.outFolder = store.getFolder(outFolderName);
            
            if (sentFolderName != null)
              folders.sentFolder = store.getFolder(sentFolderName);
            
            // Only out folders that exist are cached; whether the sent folder exists is checked
            // later, in run.
            if (folders.outFolder.exists()) {
              newCache.put(outFolderName,folders);
              if (debug)
                System.out.println(MessageFormat.format("Added to cache folders: {0}, {1}",outFolderName,sentFolderName));
            }
            else {
              if (debug)
                System.out.println(MessageFormat.format("Skipping out folder ''{0}'', it does not exist",outFolderName));
            }
          }
        }
        // Reached only if the whole loop finished; an SQLException or MessagingException keeps the
        // previous cache, while runtime exceptions are not caught here and propagate to run.
        loaded = true;
      }
      catch(SQLException ex) 
      {
        if(debug) ex.printStackTrace();
      }
      catch(MessagingException ex) 
      {
        if(debug) ex.printStackTrace();
      }
      finally {
        DbUtils.closeQuietly(con);
      }
      //update new cache
      if (loaded) synchronized(_cacheMutex) {
        _foldersCache.clear();
        _foldersCache.putAll(newCache);
      }
      if(debug) System.out.println("Updating folder cache...");
    }
    // Returns a new list, so run iterates over a snapshot that a later reload cannot change.
    return new ArrayList<FoldersBag>(_foldersCache.values());
  }

  private boolean checkValidRecipients(Address[] recipients)
  {
    try {
      String[] tokens = null;
      String mailAddress = null;
      for(Address address : recipients) {
        mailAddress = ((InternetAddress)address).getAddress();
        tokens = mailAddress.split("@");
        // local part must be a numeric list id
        Integer.parseInt(tokens[0]);
        if(!tokens[1].startsWith("list") && !tokens[1].startsWith("sqllist")) return false;
      }
    }
    catch(Exception ex) {
      ex.printStackTrace();
      return false;
    }
    return true;
  }

  private void ensureStoreConnected()
    throws MessagingException
  {
    // Connects only when needed, with the host, port and credentials from the imap element.
    if(!store.isConnected()) {
      store.connect(config.getImapHost(),config.getImapPort(),config.getImapUser(),config.getImapPassword());
    }
  }


}
