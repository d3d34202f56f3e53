/*
 * Receives text from the gate connection, splits it into lines and parses each line into a command
 * whose name selects a handler. The handlers update the shared session state (connected and
 * pending transports, auth states, saved transports, and the connection with its session id). They
 * also drive the per-transport state timers and pass results to every registered protocol
 * listener. Exceptions raised while handling a command appear as an error notice, except
 * IllegalArgumentException, whose stack trace is printed. handleFailure and handleRedirect move
 * the connection to a backup or redirected gate and repeat the last request there.
 */
package unnamed;

import core.ContactList;
import core.Group;
import core.IMLoader;

import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

class ServerMessageHandler implements ResponseListener {
  /**
   * Shared session state that every handler reads and updates; the same object is handed to the
   * new handler made for a redirected socket connection.
   */
  private final AppState session;

  ServerMessageHandler(AppState session) {
    this.session = session;
  }

  public void onMessage(String data) {
    int i;
    String line;
    // Activity time is recorded before parsing, so input without any usable command still counts
    // as activity.
    this.session.lastActivityTime = (new Date()).getTime();

    // one command per line
    for (i = 0; i < data.length(); ) {
      // A final segment with no trailing newline is still processed, and empty data runs no
      // iteration. Example: "A\nB" yields "A" with i set to 2, then "B" with i set to 3.
      int j = data.indexOf('\n', i);

      if (j < 0) {
        line = data.substring(i);
        i = data.length();
      } else {
        line = data.substring(i, j);
        i = j + 1;
      }

      if (line != null) {
        // Trimming strips a trailing carriage return from CRLF line ends; blank lines are still
        // passed on and parsed.
        processMessage(line.trim());
      }
    }
  }

  /**
   * Handles a Transp command by refreshing the roster, clearing the login-pending flag and
   * recording each non-system transport with its description. On the end marker it builds one
   * newline-terminated line per connected transport and notifies the roster of each one. It then
   * prepares and starts the session, finishes login and stores the lines. Finally it tells every
   * listener that the active transports have loaded. Any failure is rethrown as one Exception
   * carrying the original's text, which processMessage shows as a notice.
   */
  private void handleTransp(ServerCommand command) throws Exception {
    try {
      IMLoader.getRosterScreen().refresh();
      AppState.setLoginPending(this.session, false);
      if (command.getTransport() != AppState.systemTransport.charValue()) {
        Character character = new Character(command.getTransport());
        AppState.getActiveTransports(this.session).put(character, AppState.describeTransport(character));
      }

      if (command.has("end") && command.isEnd()) {

        // State 2 keeps the keep-alive timer running at the configured poll interval, unless
        // another transport holds state 3.
        SessionTimers.getInstance().setState(AppState.mainTransport.charValue(), 2);

        String lines = "";
        AppState appState = IMLoader.getAppState();
        for (int i = 0; i < this.session.connectedTransports.size(); i++) {
          lines = lines + appState.transportLine(((Character) this.session.connectedTransports.elementAt(i)).charValue(), (byte) -1) + "\n";
          IMLoader.getRosterScreen().transportConnected(((Character) this.session.connectedTransports.elementAt(i)).charValue());
        }
        this.session.prepareSession();
        this.session.startSession();
        AppState.finishLogin(this.session);
        this.session.storeTransportList(lines);

        for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
          ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).transportsLoaded(AppState.getActiveTransports(this.session));
        }
      }

    } catch (Exception exception) {
      throw new Exception("Process TranspCmd error: " + exception);
    }
  }

  /**
   * Builds a Contact from the command's transport and id and reports it as removed to every
   * listener; failures are rethrown with a prefix that ends up in the error notice.
   */
  private void handleRem(ServerCommand command) throws Exception {
    try {
      Contact contact = new Contact(command.getTransport(), command.getContactId());
      for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
        ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).contactRemoved(contact);
      }

    } catch (Exception exception) {
      throw new Exception("Process Rem error: " + exception);
    }
  }

  /**
   * Handles an Auth command. Unless it is the end marker, the transport moves from the pending
   * list to the connected list and its parsed status is stored as its auth state. The accounts
   * screen then refreshes, and every listener hears the change along with the command's details.
   */
  private void handleAuth(ServerCommand command) {
    // Only the presence of the end key is checked here, whereas Transp and Cle also require isEnd
    // to be true.
    if (command.has("end")) {
      return;
    }

    byte status = Contact.parseStatus(command.getStatus());

    this.session.connectedTransports.addElement(new Character(command.getTransport()));

    // An exception while removing the transport from the pending list is swallowed, so the auth
    // state and the notifications still follow.
    try {
      this.session.pendingTransports.removeElement(new Character(command.getTransport()));
    }
    catch (Exception exception) {}

    AppState.getAuthStates(this.session).put(new Character(command.getTransport()), new Byte(status));

    IMLoader.getAccountsScreen().refresh();
    for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
      ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).authorizationChanged(command.getTransport(), status, command.getDetails());
    }
  }

  /**
   * Reports a contact's new status to every listener, with its status text when a psm key is
   * present; commands for transports that are neither connected nor pending are dropped.
   */
  private void handleStatus(ServerCommand command) {
    if (!this.session.connectedTransports.contains(new Character(command.getTransport())) && !this.session.pendingTransports.contains(new Character(command.getTransport()))) {
      return;
    }

    Contact contact = new Contact(command.getTransport(), command.getContactId());
    contact.setStatus(Contact.parseStatus(command.getStatus()));
    if (command.has("psm")) {
      contact.setStatusText(command.getString("psm"));
    }

    for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
      ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).statusChanged(contact);
    }
  }

  /**
   * Dispatches an Err command on its numeric code; any code without its own case is forwarded to
   * every listener as an error description.
   */
  private void handleError(ServerCommand command) {
    byte code;
    String description;
    switch (code = command.getCode()) {
      case 1:
        // keeps the connected transports to log them in again after the new session starts
        AppState.setSavedTransports(this.session, new Object[this.session.connectedTransports.size()]);
        this.session.connectedTransports.copyInto(AppState.getSavedTransports(this.session));

        // The reconnecting flag makes the next Id command carrying a sid log the saved transports
        // in again, then clear both the flag and the saved list.
        AppState.setReconnecting(this.session, true);
        // With sessionActive false, a later connection failure makes handleFailure try the backup
        // gate instead of resetting the session.
        this.session.sessionActive = false;
        this.session.sendLogin();

        this.session.setConnected(false);
        return;

      case 22:
      case 25:
      case 26:
      case 27:
      case 29:
      case 31:
      case 32:
      case 33:
        // The description is empty when the desc key is missing; otherwise it is read from the
        // command.
        description = "";
        if (command.has("desc")) {
          description = command.getDescription();
        }
        ErrorReporter.getInstance().report(code, description);
        return;
      case 30:
        // Sets the stored installation id to empty and requests gate options again with empty
        // request data.
        AppConfig.getInstance().setInstallation("", false);
        this.session.askGateOptions("");
        return;
      case 35:
        return;
      case 10:
      case 115:
        // The connection is marked down before the type 3 failure screen is created.
        this.session.setConnected(false);

        description = "";
        if (command.has("desc")) {
          description = command.getDescription();
        }
        new FailureScreen((byte) 3, description);
        return;
      default:
        // Unlike the reported codes, this path reads the description without checking for the desc
        // key.
        for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
          ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).errorReceived(command.getDescription());
        }
        return;
    }
  }

  /**
   * Parses one line into a ServerCommand and dispatches on its name. Names match
   * case-insensitively, except SmsSt and SmsPrice, which must match exactly; unknown names are
   * ignored. An IllegalArgumentException from parsing or any handler only prints its stack trace,
   * and any other exception becomes an error notice showing its message.
   */
  public void processMessage(String line) {
    try {
      ServerCommand command = new ServerCommand(line);
      String name;
      if ("Id".equalsIgnoreCase(name = command.getName())) {
        try {
          // An inst key stores the installation id, clears the reconnecting flag and sends login
          // again. When the same command also carries a sid, the sid branch below therefore
          // already sees reconnecting as false.
          if (command.has("inst")) {
            AppConfig.getInstance().setInstallation(command.getInstallId(), AppState.getInstallFlag(this.session));
            AppState.setReconnecting(this.session, false);
            this.session.sendLogin();
          }
          if (command.has("sid")) {
            // A sid marks the session active, stores the id on the connection and rebuilds its
            // request URL for the /im path.
            this.session.sessionActive = true;
            AppState.getConnection(this.session).setSessionId(command.getString("sid"));
            AppState.getConnection(this.session).buildRequestUrl("/im");

            if (AppState.isReconnecting(this.session)) {
              // logs the saved transports in again
              String logins = "";
              for (int i = 0; i < AppState.getSavedTransports(this.session).length; i++) {
                char transport = ((Character) AppState.getSavedTransports(this.session)[i]).charValue();
                // Each transport line gets a trailing '|', so saved transports a and b are sent as
                // the single request lineA|lineB|.
                logins = logins + this.session.transportLine(transport, (byte) -1) + '|';
                IMLoader.getRosterScreen().transportConnected(transport);
                // State 3 switches the keep-alive to 30-second pings and schedules a 72-second
                // task that drops the transport back to state 2.
                SessionTimers.getInstance().setState(transport, 3);
              }

              try {
                // Nothing is sent when no lines were built, but the flag and the saved list are
                // still cleared afterwards.
                if (!"".equals(logins)) {
                  AppState.getConnection(this.session).enqueue(logins);
                }
              } catch (Exception exception) {
                // An enqueue failure is shown as a notice and does not prevent the flag and the
                // saved list from being cleared.
                IMLoader.showNotice("ReConnecting error", exception.getMessage(), null, AlertType.ERROR, -2, null);
              }
              AppState.setReconnecting(this.session, false);
              AppState.setSavedTransports(this.session, null);
            }
          }
        } catch (Exception exception) {
          throw new Exception("Process Rem error: " + exception);
        }
      } else if ("Transp".equalsIgnoreCase(name)) {
        handleTransp(command);
      } else if ("Rem".equalsIgnoreCase(name)) {
        handleRem(command);
      } else if ("AvatarReady".equalsIgnoreCase(name)) {
        try {
          char transport = command.getTransport();
          String contactId = command.getContactId();
          String extra = command.getExtra();
          int size = command.getSize();

          AvatarStore.getInstance();
          AvatarStore.save(transport, contactId, extra, size);

        }
        catch (Exception exception) {
          throw new Exception("Process AvatarReady error: " + exception);
        }
      } else if ("Auth".equalsIgnoreCase(name)) {
        handleAuth(command);
      } else {
        if ("MsgAck".equalsIgnoreCase(name)) {
          return;
        }

        // Cle adds one contact per command; commands for transports that are not connected are
        // dropped.
        if ("Cle".equalsIgnoreCase(name)) {
          String group;
          if (!this.session.connectedTransports.contains(new Character(command.getTransport()))) {
            return;
          }
          // The end marker tells the roster and accounts screens that the list is loaded and
          // resets the conversation registry, and the contact in that same command is still added
          // below.
          if (command.has("end") && command.isEnd()) {

            IMLoader.getRosterScreen().contactListLoaded();
            IMLoader.getAccountsScreen().reload();
            ConversationRegistry.getInstance().reset();
          }

          // The group falls back to the localized default group, and Twitter contacts always go
          // under the transport's name instead.
          if (command.has("grpid")) {
            group = command.getString("grpid");
          } else {
            group = StringTable.get(StringTable.defaultGroup);
          }

          char transport;
          if ((transport = command.getTransport()) == AppState.twitterTransport.charValue()) {
            group = AppState.transportName(transport);
          }

          this.session.addContact(command.getTransport(), command.getContactId(), command.getDisplayName(), group);

        } else if ("St".equalsIgnoreCase(name)) {
          handleStatus(command);
        } else if ("Msg".equalsIgnoreCase(name)) {
          handleMessage(command);
        } else if ("AvatarHash".equalsIgnoreCase(name)) {
          try {
            char transport = command.getTransport();
            String contactId = command.getContactId();
            String hash = command.getHash();
            String extra = command.getExtra();

            AvatarStore.getInstance();
            // Only a non-empty hash that differs from the stored one triggers an avatar request;
            // any exception in this branch is swallowed.
            String storedHash = AvatarStore.getHash(transport, contactId);

            // an empty hash means the contact has no avatar any more
            if (hash.equals("")) {

              AvatarStore.getInstance();
              AvatarStore.remove(transport, contactId);
              return;
            }
            if (!hash.equals(storedHash)) {
              this.session.requestAvatar(transport, contactId, extra);
            }

          }
          catch (Exception exception) {}
        }
        else if ("Err".equalsIgnoreCase(name)) {
          handleError(command);
        } else if ("Goto".equalsIgnoreCase(name)) {
          String url = null;
          if (command.has("url")) {
            // Goto opens the URL through the platform after an info alert; the alert text stays
            // empty unless the transport is Facebook or Twitter.
            url = (String) command.get("url");
          }
          if (url != null && !url.equals("")) {
            String message = "";
            if (command.getTransport() == AppState.facebookTransport.charValue()) {

              message = "Account details will require validation on official Facebook page. Please press \"OK\" to validate.";

            }
            else if (command.getTransport() == AppState.twitterTransport.charValue()) {

              message = "Account details will require validation on official Twitter page. Please press \"OK\" to validate.";
            }

            IMLoader.showAlert("", message, null, AlertType.INFO, 999999, IMLoader.getMainScreen());
            IMLoader.getMidlet().platformRequest(url);
          }
        } else if ("Fail".equalsIgnoreCase(name)) {
          handleFail(command);
        } else if ("Rdr".equalsIgnoreCase(name)) {
          String ip = command.getString("ip");
          String port = command.getString("port");

          String url = null;

          if (AppState.getConnection(this.session).getScheme().equals("http")) {

            url = "http://" + ip + ":" + port + "/gate";
          }
          else {
            url = "socket://" + ip + ":" + port;
            AppState.getConnection(this.session).stop();
            AppState.setConnection(this.session, null);

            AppState.setConnection(this.session, new SocketGateClient(new ServerMessageHandler(this.session), url));
            AppState.getConnection(this.session).start();
          }
          // Both flags are true, so the redirect is recorded, and a repeated Id or Session request
          // marks the connection as up before logging in.
          handleRedirect(url, true, true);
        } else if ("AReq".equalsIgnoreCase(name)) {
          // AReq shows an authorization request screen naming the contact, its transport and any
          // request message; the chat command listener receives the screen that was current
          // beforehand.
          String contactId = command.getContactId();
          String extra = command.getExtra();
          char transport = command.getTransport();

          Displayable current = IMLoader.getDisplay().getCurrent();

          String text = "";
          text = text + StringTable.get(StringTable.authRequest) + " " + StringTable.get(StringTable.fromLabel) + contactId + " (" + AppState.transportName(transport) + ")";
          text = text + "\n";

          String requestMessage = "";
          if (command.has("msg")) {
            requestMessage = command.getString("msg");
          }
          text = text + requestMessage;
          text = text + "\n";

          text = text + StringTable.format(StringTable.authQuestion, contactId);

          InfoScreen screen = new InfoScreen(StringTable.format(StringTable.authTitle, contactId), text);
          screen.setCommandListener(new ChatCommandListener(this, contactId, transport, extra, current));
          IMLoader.show(screen);
        } else if ("Params".equalsIgnoreCase(name)) {
          // Twitter access tokens are saved only when both are non-empty, and a Facebook session
          // key only when it is non-empty; each case rewrites that transport's saved parameter
          // table.
          char transport = command.getTransport();
          String sessionKey = command.getString("sessionKey");
          String accessToken = command.getString("accessToken");
          String accessTokenSecret = command.getString("accessTokenSecret");

          if (transport == AppState.twitterTransport.charValue() &&
            accessToken != null && accessToken.length() > 0 && accessTokenSecret != null && accessTokenSecret.length() > 0) {

            Hashtable hashtable;
            (hashtable = AppConfig.getTransportParams(transport)).put("accessToken", accessToken);
            hashtable.put("accessTokenSecret", accessTokenSecret);

            AppConfig.setTransportParams(transport, hashtable);
          }

          if (transport == AppState.facebookTransport.charValue()) {

            if (sessionKey != null && sessionKey.length() > 0) {

              Hashtable hashtable;
              (hashtable = AppConfig.getTransportParams(transport)).put("sessionKey", sessionKey);

              AppConfig.setTransportParams(transport, hashtable);
            }
          }
        } else if ("UpdAvail".equalsIgnoreCase(name)) {

          // Update prompts are considered only for build type 2, and only when ulevel, uversion
          // and uurl are all present.
          if (IMLoader.getMidlet().buildType == 2 && command.has("ulevel")) {

            if (command.has("uversion")) {
              if (command.has("uurl")) {
                byte due = 0;

                // setting 18 holds the time of the last update prompt;
                // the prompt comes again after 5, 2 or 1 days depending on the level
                long lastPrompt = AppConfig.getLong(18);
                // Any other ulevel leaves due at 0, so no prompt appears. Example: at level 1 with
                // the last prompt three days back, the elapsed 259200000 ms exceeds 172800000, so
                // the prompt is due.
                switch (command.getInt("ulevel")) {
                  case 0:
                    if (System.currentTimeMillis() - lastPrompt > 432000000L) {
                      due = 1;
                    }
                    break;
                  case 1:
                    if (System.currentTimeMillis() - lastPrompt > 172800000L) {
                      due = 1;
                    }
                    break;
                  case 2:
                    if (System.currentTimeMillis() - lastPrompt > 86400000L) {
                      due = 1;
                    }
                    break;
                }

                if (due != 0) {
                  // The prompt time is saved before the form is shown, so cancelling still
                  // postpones the next prompt for the full wait.
                  AppConfig.setLong(System.currentTimeMillis(), 18);

                  Form form = new Form("New version of ChatNow available!");
                  Command updateCommand = new Command("Update", IMLoader.okCommandType, 1);
                  Command cancelCommand = new Command("Cancel", IMLoader.cancelCommandType, 2);

                  String url = command.getString("uurl");
                  form.append("Do you wish to update ChatNow now?\n");

                  form.append(new StringItem("Version: ", command.getString("uversion") + "\n"));
                  if (command.has("unotes")) {
                    form.append(new StringItem("Update notes: ", command.getString("unotes") + "\n"));
                  }

                  form.addCommand(updateCommand);
                  form.addCommand(cancelCommand);

                  form.setCommandListener(new UrlCommandListener(this, updateCommand, url));

                  IMLoader.show(form);
                }
              }
            }
          }
        } else if ("SmsSt".equals(name)) {

          // With an smsid, or with neither smsid nor credits, listeners receive smsStatus; with
          // only credits they receive creditsChanged. Every value is read as an integer and
          // converted to a string.
          try {
            String smsId = null, credits = null;
            String status = null;
            if (command.has("smsid")) {
              smsId = String.valueOf(command.getInt("smsid"));
            }
            if (command.has("credits")) {
              credits = String.valueOf(command.getInt("credits"));
            }
            if (command.has("status")) {
              status = String.valueOf(command.getInt("status"));
            }

            if (smsId != null && !smsId.equals("")) {
              for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
                ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).smsStatus(status, credits);
              }
            } else if (credits != null && !credits.equals("")) {

              for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
                ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).creditsChanged(credits);
              }

            }
            else {
              for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
                ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).smsStatus(status, credits);
              }

              return;
            }
          }
          catch (Exception exception) {
            throw new Exception("Process SmsSt error: " + exception);
          }
        } else if ("SmsPrice".equals(name)) {

          try {
            // Credits are read with the generic get, so any value type is turned into text;
            // listeners receive smsPrice only when a credits key is present.
            String credits = null;
            if (command.has("credits")) {
              credits = String.valueOf(command.get("credits"));
            }

            String phoneNumber = null;
            if (command.has("phnnum")) {
              phoneNumber = String.valueOf(command.getInt("phnnum"));
            }

            if (credits != null) {
              for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
                ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).smsPrice(credits);
              }
            }
          }
          catch (Exception exception) {
            throw new Exception("Process SmsPrice error: " + exception);
          }
        }
      }
    }
    catch (IllegalArgumentException illegalArgumentException) {
      illegalArgumentException.printStackTrace();
    } catch (Exception exception) {
      IMLoader.showNotice("Error", exception.getMessage(), null, AlertType.ERROR, -2, null);
    }
  }

  /**
   * Codes 5, 6 and 7 mark the connection down, cancel all timers, stop the active connection and
   * show a type 2 failure screen. Other codes return to the roster and adjust the reason: a
   * transport-failed text for code 2 with a tr key, and none for code 4. Code 3 also refreshes the
   * accounts screen. Code 14 only shows an info notice, and every other code reports loginFailed
   * to each listener.
   */
  private void handleFail(ServerCommand command) {
    String reason = null;
    if (command.has("rsn")) {
      reason = command.getString("rsn");
    }

    // Without a code key the code stays -1, which takes the general branch and ends in loginFailed
    // with the rsn text.
    byte code = -1;
    if (command.has("code")) {
      code = command.getCode();
    }

    if (code == 5 || code == 6 || code == 7) {
      this.session.setConnected(false);
      SessionTimers.getInstance().clearAll();
      IMLoader.getAppState().getActiveConnection().stop();

      new FailureScreen((byte) 2, reason);
    } else {
      IMLoader.show(IMLoader.getRosterScreen());

      if (code == 2 && command.has("tr")) {
        reason = StringTable.format(StringTable.transportFailed, AppState.transportName(command.getTransport()));
      }
      else if (code == 4) {
        reason = null;
      }

      if (code == 3) {
        IMLoader.getAccountsScreen().refresh();
      }

      if (code == 14) {
        IMLoader.showNotice(StringTable.get(StringTable.infoTitle), reason, null, AlertType.INFO, -2, null);
        return;
      }
      for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
        ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).loginFailed(command.getTransport(), reason);
      }
    }
  }

  /**
   * Delivers an incoming message to every listener, acknowledging it first when it carries a
   * msgId. A sender missing from the contact list gets status 1 or 6, depending on whether its
   * transport is active. Unless it is on Twitter, that sender is then filed in the default group
   * and added to the list. A new-message screen appears when its transport is active.
   */
  private void handleMessage(ServerCommand command) {
    char transport = command.getTransport();
    String contactId = command.getContactId();

    String key = Contact.makeKey(transport, contactId);
    String body = command.getBody();

    Contact contact = IMLoader.getContactList().find(key);
    if (contact == null) {
      contact = new Contact(transport, contactId);
    }

    if (command.has("msgId")) {
      this.session.acknowledgeMessage(command.getString("msgId"));
    }

    // a sender missing from the contact list is added to the default group
    if (!IMLoader.getContactList().containsKey(contact.getKey())) {

      if (IMLoader.getAppState().isTransportActive(contact.getTransport())) {
        contact.setStatus((byte) 1);
      } else {
        contact.setStatus((byte) 6);
      }

      if (!AppState.twitterTransport.equals(new Character(transport))) {
        String group = StringTable.get(StringTable.defaultGroup);

        // The hasGroup check runs before the contact is added, so it sees the list without this
        // sender, and groupAdded fires only when status display is on.
        ContactList.setGroup(contact, group);

        if (SettingsScreen.showStatus &&
          !IMLoader.getContactList().hasGroup(group)) {
          for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
            ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).groupAdded(new Group(group));
          }
        }

        IMLoader.getContactList().add(contact);

        if (IMLoader.getAppState().isTransportActive(transport)) {
          InfoScreen screen = new InfoScreen(StringTable.get(StringTable.newMessageTitle), StringTable.format(StringTable.newMessageText, contact.getName()));
          screen.setCommandListener(new MessageCommandListener(this, contact));
          IMLoader.show(screen);
        }
      }
    }

    // Twitter senders missing from the list are not added, but their messages still reach the
    // listeners.
    for (int i = 0; i < AppState.getListeners(this.session).size(); i++) {
      ((ProtocolListener) AppState.getListeners(this.session).elementAt(i)).messageReceived(contact, command.getTime(), command.getFlags(), body);
    }
  }

  /**
   * Points the current connection at url and records whether this was a server redirect, then
   * repeats the last request. Gate options and registration are resent with the stored request
   * data. Id and Session set the connected flag and log in again, and any other last request is
   * not repeated.
   */
  private void handleRedirect(String url, boolean redirected, boolean connected) {
    AppState.setRedirected(this.session, redirected);

    AppState.getConnection(this.session).setGateUrl(url);

    // repeats the last request on the new address
    if ("AskGateOpt".equals(AppState.getLastRequest(this.session))) {

      this.session.askGateOptions(AppState.getLastRequestData(this.session));
    } else if ("UpdRg".equals(AppState.getLastRequest(this.session))) {

      this.session.updateRegistration(AppState.getLastRequestData(this.session));
    } else if ("Id".equals(AppState.getLastRequest(this.session)) || "Session".equals(AppState.getLastRequest(this.session))) {

      this.session.setConnected(connected);
      this.session.sendLogin();
    }
  }

  /**
   * Returns true only when it switched to the backup gate. Before a session is active, the primary
   * and backup URLs come from configValue with the gate key and with that key plus 2, and equal
   * URLs lead straight to a failure screen. With an active session it shows the failure and resets
   * the session.
   */
  public boolean handleFailure(String message) {
    boolean redirected = false;

    if (!this.session.sessionActive) {
      // switches to the backup gate unless it is already in use
      String primaryUrl = HttpGateClient.configValue(AppState.getGateKey(this.session), AppState.getPrimaryGate(this.session));
      String backupUrl = HttpGateClient.configValue(AppState.getGateKey(this.session) + "2", AppState.getBackupGate(this.session));

      if (!primaryUrl.equals(backupUrl) &&
        !AppState.getConnection(this.session).getGateUrl().equals(backupUrl)) {
        // Passing false for both flags means the repeated login starts with the connection marked
        // down and no redirect recorded.
        handleRedirect(backupUrl, false, false);
        redirected = true;
      } else {
        new FailureScreen(message);
      }
    } else {
      new FailureScreen(message);
      AppState.resetSession(this.session);
    }

    return redirected;
  }
}
