package edu.TELTETIA.xmiddle.lib.protocols;

import edu.TELTETIA.xmiddle.controller.DataPacket;
import edu.TELTETIA.xmiddle.framework.controller.Data;
import edu.TELTETIA.xmiddle.framework.host.Host;
import edu.TELTETIA.xmiddle.framework.lib.ExistingSessionIDException;
import edu.TELTETIA.xmiddle.framework.lib.protocols.Protocol;
import edu.TELTETIA.xmiddle.framework.lib.protocols.ProtocolChooser;

import java.lang.reflect.InvocationTargetException;

/**
 * The SimpleProtocolChooser is, well, simple...
 * It creates a session ID, registers its listener with the Xmidcore, and starts a protocol
 * using the supplied parameters and new session information
 */


public class SimpleProtocolChooser extends ProtocolChooser {

    /**
     * Set by abort() and by a failed sync(); run() checks it between setup steps so an abort from
     * another thread stops the setup at the next check.
     */
    private volatile boolean abort=false;

    /**
     * Constructor
     */

    public SimpleProtocolChooser(Object[] args) {
	this.args=args;
	// Starting INACTIVE keeps abort() from calling protocol.abort() before a protocol has been
	// created.
	status=ProtocolChooser.INACTIVE;
	// we keep a reference to our sender, and use it for sending,
	// but also as a kind of garbage collection reference.  if it is null,
	// we have been aborted and  - amongst other things - don't or continue sending
	sender = null;
    }

    /**
     * Abort
     */

    public void abort() {
        abort = true;
        // Status becomes ACTIVE only just before sync(), after the protocol is built, so protocol
        // is non-null whenever this branch runs.
        if (status == ProtocolChooser.ACTIVE){
    	    protocol.abort();
        }

        // We de-register the session, the Network has no duty to de-register us
        // should we close our listener descriptor
        // for cleanliness we tell our sender to close (closed senders don't send)
        try{
            // abort() is also reached from early exits, when sessionID, listener or sender may
            // still be null. Any exception lands in the catch, and the steps after the failing one
            // are skipped.
            ProtocolChooser.network.removeSession(sessionID);
            listener.close();
            sender.close();
        } catch (Exception e) {
            System.out.println("ProtocolChooser: problem with deregistering");
	    e.printStackTrace();
        }
    }



    /**
     * This is the main run method
     * The following is needed from args:
     *
     *  args has the following format
     *  args[0] = protocolName
     *  args[1] = targetHost (Host)
     *  args[2] = target specific protocol parameters (object array)
     */

    public void run() {

        // target is specified in our arg structures
        String protocolName = (String)args[0];

	if (args[1] == null) {
	    System.err.println("ProtocolChooser: need target host");
            abort();
	    return;
	}

        // Must be an Object[]; it is printed and indexed without a null check.
        Object[] parameters = (Object[]) args[2];

        //for DEBUG
	System.out.println("ProtocolChooser running.");
	System.out.println("Args:");
	System.out.println("0) " + args[0]);
	System.out.println("1) " + args[1]);
	System.out.println("Parameters:");
	for (int parameterIndex = 0; parameterIndex<parameters.length; parameterIndex++){
	    System.out.println(parameterIndex + ") " + parameters[parameterIndex]);
	}

        // if using the link protocol, we check that the host is exporting the variable in the first place
	if (protocolName.toUpperCase().equals("LINK") && parameters.length == 2) {
            // For LINK, parameters[0] must be an application ID in decimal text and parameters[1]
            // the element path.
            if (!ProtocolChooser.localhost.getLinks().isExported((String)parameters[1] , new Integer(Integer.parseInt((String) parameters[0])) )) {
                System.err.println("ProtocolChooser: element: " + parameters[1] + "not exported by application " + parameters[0]);
                abort();
                return;
            }
        }

	if (abort) {
	    return;
	}

        // The host with the smaller primary ID is PASSIVE, and the larger ID always comes first in
        // the session ID. For example, local "A" and remote "B" gives passive with "B:A" here, and
        // active with "B:A" on B. Both ends therefore build the same ID. Equal IDs make both sides
        // ACTIVE. The suffix appended below reads parameters[1], so every protocol needs at least
        // two parameters.
        boolean myrole;

	// we set our sessionID here. we work out who the active / passive protocol performers are
	// based on comparing primary IDs
	// NOTE: may need to be even more unique  if we start storing state on the device
	if(((String)ProtocolChooser.localhost.getPrimaryID()).compareTo((String)((Host)args[1]).getPrimaryID()) < 0){

	    myrole = Protocol.PASSIVE;
	    sessionID = (String)((Host)args[1]).getPrimaryID() + ':' + ProtocolChooser.localhost.getPrimaryID();

	} else {

	    myrole = Protocol.ACTIVE;
	    sessionID = (String)ProtocolChooser.localhost.getPrimaryID() + ':' + ((Host)args[1]).getPrimaryID();
	}

	// overkill perhaps... but develop hell complacency returns ;)
	// could take off last entry as it can be derived from local machine
	// actually might not add uniqueness, as you never know how you new session is gonna get here
	sessionID = (String)sessionID + ':' + args[0] + ':' + parameters[0] + ':' + parameters[1];




	//This is for DEBUG
	System.out.println("SessionID for this session: " + sessionID);
	if (abort) {
	    return;
	}


	// Registration
	try {
	    // The session ID is fully determined by the host pair, protocol and first two parameters.
	    // A second chooser for the same link therefore hits ExistingSessionIDException.
	    ProtocolChooser.network.registerSession(this);

	} catch (ExistingSessionIDException esie) {
	    esie.printStackTrace();
            System.err.println("ProtocolChooser major booboo. Seems like our unique session ID was not unique enough, or a session is already running");
            abort();
            return;
	}

        //for DEBUG
	System.out.println("registered session");

	if (abort) {
	    return;
	}

	//creates Listener for this session
	//we need to set the listener as it creates the sender..

	listener = ProtocolChooser.network.createListener((Host)args[1] , sessionID);

	// Registration has already happened, so abort() here also removes the session.
	if (listener == null){
            System.out.println("Listener creation failed");
	    abort();
	    return;
	}

	//for DEBUG
	System.out.println("created listener");

	if (abort) {
	    return;
	}

	// get our sender from our listener (which is also our regestree)
	// we need to wait here till the listener sets up a sender for us
	// it should always be forthcoming but you never know

	// we wait a single period of 10 seconds

	for (int i=0; i<1; i++){
            // The listener sets has_sender. The wait below is one 10 s period, ended early only by
            // a notify on this chooser.
            synchronized (has_sender){
                if (has_sender.equals(new Boolean(true))){
                    break;
                }
            }
            try {
                synchronized (this){
                    this.wait(10000);
                }
            } catch (InterruptedException e){
                e.printStackTrace();
            }
            if (abort){
                return;
            }
        }

	// if we have not gotten our sender by now
	// it aint ever coming, and we abort

        synchronized (has_sender){
            // Still no sender after the single wait; nothing retries.
            if (has_sender.equals(new Boolean(false))) {
                abort();
                System.out.println("could not get sender");
                return;
            }
        }

        //for DEBUG
        System.out.println("got sender");

	//Load the class and instantiate the protocol
        try {
                // The registry maps protocolName to a class name. Only the first public
                // constructor is used, and it must take exactly these eight arguments in this
                // order. With several public constructors, which one comes first is not fixed.
                protocol =  (Protocol) ClassLoader.
                    getSystemClassLoader().
                    loadClass(ProtocolChooser.protocolRegistry.getProtocolByName((String) args[0])).
                    getConstructors()[0].
                    newInstance(new Object[] {listener, sender, new Boolean(myrole), ProtocolChooser.localhost, ProtocolChooser.appManager, sessionID, ((Host)args[1]).getPrimaryID(), parameters});

	} catch  (ClassNotFoundException e){
	    e.printStackTrace();
            System.err.println("ProtocolChooser: major booboo protocol not found");
            abort();
            return;

	} catch (InstantiationException e){
	    e.printStackTrace();
	    System.err.println("ProtocolChooser: major booboo instantiating/constructing protocol object");
	    abort();
	    return;

	} catch (IllegalAccessException e){
	    e.printStackTrace();
            System.err.println("ProtocolChooser: major booboo access protocol object");
	    abort();
	    return;

	} catch (InvocationTargetException e){
	    e.printStackTrace();
            System.err.println("ProtocolChooser: major booboo targeting protocol object");
	    abort();
	    return;

	} catch (RuntimeException e){
	    // An unregistered name, a constructor that does not fit or a class that is no Protocol.
	    e.printStackTrace();
            System.err.println("ProtocolChooser: major booboo protocol not registered or not constructible");
	    abort();
	    return;

	}

        //for DEBUG
        System.out.println("loaded protocol class");

	if (abort) {
	    abort();
	    return;
	}

	// Start protocol running...
	// We set myself to active before the synch... we've got a sender, its OK to send, if they don't have a lister they just don't get... DAMMIT
	// we need to make sure we synch BEFORE
	// the protocol tries to send stuff on the other side of assumptions
	// ... to make sure our "go ahead" has been registered
	this.status = ProtocolChooser.ACTIVE;
	this.sync(myrole);

	// sync() sets abort when five rounds pass without a READY exchange.
	if (abort) {
	    // if we are asked to abort while the synch is running and requires the listener to be open... what happens to the listener then???
	    abort();
	    return;
	} else {
	    protocol.execute();

	} // protocol.execute won't return till protocol done

        //for DEBUG
        System.out.println("ProtocolChooser: protocol finished");
	// Marked INACTIVE first so the teardown in abort() skips protocol.abort() on a protocol that
	// has already finished.
	this.status = ProtocolChooser.INACTIVE;
        this.abort();

        //for DEBUG
	System.out.println("ProtocolChooser: protocol stopped");
    }

    /**
     * Synch - a mutual acknowledgment protocol
     * Tries up to 5 times; if no "READY" exchange succeeds, the chooser is marked as aborted.
     */

    public void sync(boolean myRole) {


	boolean done = false;

	// At most five rounds. The passive side waits for READY and answers once. The active side
	// resends READY every round until it gets an answer.
	for (int i = 0; i < 5; i++){

	    if ( myRole == Protocol.PASSIVE){

                //for DEBUG
		System.out.println("ProtocolChooser Synching.... passive");

		//get packet

		Data packet = listener.rawReceive();
		// trim() lets a padded or newline-terminated payload still match "READY".
		if (packet != null && (new String (packet.getData())).trim().equals("READY")) {

		    //for DEBUG
		    System.out.println("ProtocolChooser Synching confirming");

		    //send reply
		    DataPacket reply = new DataPacket((Host)args[1], true, "READY"); // i am sending a string as a data, a bit lame actually
                    sender.rawSend(reply);
		    done = true;

		    //for DEBUG
		    System.out.println("ProtocolChooser Synched!");

		    break;

		}

	    } else {

		//for DEBUG
		System.out.println("ProtocolChooser Synching .... active");

		//send guy #1

		DataPacket reply = new DataPacket((Host)args[1], true, "READY");
                sender.rawSend(reply);

		//for DEBUG
		System.out.println("ProtocolChooser Synching awaiting confirmation");


		//get reply
		Data packet = listener.rawReceive();

		if (packet != null && (new String (packet.getData())).trim().equals("READY")) {

		    //for DEBUG
		    System.out.println("ProtocolChooser Synched!");

		    done = true;

		    break;

		}
	    }

	}


	// Only the abort flag is set here. run() sees it and performs the actual teardown.
	if (!done) {
	    abort = true;
	}
	return;
    }

}
