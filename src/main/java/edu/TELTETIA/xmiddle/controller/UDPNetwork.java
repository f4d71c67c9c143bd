package edu.TELTETIA.xmiddle.controller;

import edu.TELTETIA.utils.Queue;
import edu.TELTETIA.xmiddle.framework.Manager;
import edu.TELTETIA.xmiddle.framework.controller.Acknowledger;
import edu.TELTETIA.xmiddle.framework.controller.Data;
import edu.TELTETIA.xmiddle.framework.controller.Listener;
import edu.TELTETIA.xmiddle.framework.controller.Network;
import edu.TELTETIA.xmiddle.framework.controller.Sender;
import edu.TELTETIA.xmiddle.framework.host.Host;
import edu.TELTETIA.xmiddle.framework.host.LocalHost;
import edu.TELTETIA.xmiddle.framework.lib.ExistingSessionIDException;
import edu.TELTETIA.xmiddle.framework.lib.InvalidSessionIDException;
import edu.TELTETIA.xmiddle.framework.lib.protocols.ProtocolChooser;
import edu.TELTETIA.xmiddle.host.UDPHost;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A UDPNetwork is responsible for providing the application level 
 * with the facilities for the establishment of the necessary
 * connections with other XMiddle subsystems within hosts in reach,
 * as well as the provision of means for sending and receiving data.
 * The class is a runnable object and it is intended to be 'run' in
 * a separate thread from the execution thread of the main class.
 *
 */

public class UDPNetwork extends Network implements Runnable {
	/**
	 * Received Data for the processor. A null element ends it.
	 */
	private Queue messages;
	/**
	 * sockets and activeSessions are keyed by session ID. acks is keyed by the exact
	 * acknowledgement text expected.
	 */
	private Hashtable sockets, acks;
	private DatagramSocket privateConnection;
	/**
	 * Replaced on connect() by the ephemeral port of the private socket.
	 */
	public int PRIVATE_PORT = 6788;
	private byte[] buf;
	private MulticastSocket connection;
	private InetAddress group;
	private DatagramPacket packet;
	/**
	 * Multicast port and group that every host joins.
	 */
	public static final int  PORT = 6789;
	public static final String IP = "234.5.6.7";
	private MessageQueueProcessor processor;
	private Thread processorThread, receiver;
	private boolean exit = false;
	
	public static int MAX_SEGMENT = 2048;
	
	/**
	 * The only constructor available. It starts the receiving thread
	 * and the message queue processor.
	 */
	
    public UDPNetwork(LocalHost host, Manager manager) {
    	super();
        localhost = host;
        messages = new Queue();
        connection = null;
        try {
            group = InetAddress.getByName(IP);
        } catch (Exception e) {        	
            e.printStackTrace();
            // Without the group address the network cannot work, so the process ends.
            System.exit(1);
        }
        // Set before the receiver starts, so its first pass waits in run() until connect().
        status = DISCONNECTED;
        receiver = new Thread(this);
        receiver.start();
        acks = new Hashtable();
        sockets = new Hashtable();
        activeSessions = new Hashtable();
        // The processor gets this network so it can send acknowledgements itself.
        processor = new MessageQueueProcessor(messages, activeSessions, acks, host, this, sockets);
        processorThread = new Thread(processor);
        processorThread.start();
        exit = false;
        System.err.println("Network Initialised");
    }
    
    
    /**
    * Runs the network thread
    */
    public void run() {
        Data data;
        while(!exit) {
    	    try {
                // receive() returns null on its 10000 ms timeout. This loop then re-checks status
                // and exit.
                while(status == CONNECTED && !exit) {
                    data = receive();
                    if(data != null) {
                       messages.addElement(data);
                    }
                }
                while(status == DISCONNECTED && !exit) {
                    if(privateConnection!=null) {
                        // The private socket is closed on this thread after disconnect() switches
                        // status.
                        privateConnection.close();
                    }
                    synchronized(this) {
                        // Woken by connect(), disconnect() or exit().
                        if(status == DISCONNECTED && !exit) wait();
                    }
                }
    	    } catch (Exception e) {
                e.printStackTrace();
    	    }
    	}
        if(privateConnection!=null) {
            privateConnection.close();
    	}
        System.out.println("Receiver dying...");
    }
    
    private Data receive() {
        try {
            buf = new byte[1024];
            packet = new DatagramPacket(buf, 1024);
            // Datagrams over 1024 bytes are truncated. Trailing zero bytes are removed by trim()
            // in parseMessage().
            privateConnection.receive(packet);
            // The sender is resolved by source IP among hosts in reach. An unknown sender gives a
            // null host.
            return(new DataPacket(((UDPLocator)locator).getHostByAddress(packet.getAddress().getHostAddress()), false, packet.getData())); 
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns the underlying connection
     * @return The connection currently used, that is, the IP Multicast socket
     */
    public MulticastSocket getConnection() {
        return (connection);
    }
    
    
    /**
     * This method can be invoked as many times as needed.
     * It initialise the protocol by connecting to a specific 'channel' or
     * 'group' for that matter, configures and allocates the resources 
     * to communicate with other hosts. 
     * 
     * @return <code>true</code> if the connection was successful, 
     * <code>false</code> otherwise.
     */
    public boolean connect() {
        if(status!=CONNECTED) {
            try {
                connection = new MulticastSocket(PORT);
                // The locator receives the same socket and sets a 5000 ms timeout on it.
                connection.joinGroup(group);
                ((UDPLocator)locator).setConnection(connection);
                privateConnection = new DatagramSocket();
                PRIVATE_PORT = privateConnection.getLocalPort();
                ((UDPLocator)locator).setPort(PRIVATE_PORT);
                privateConnection.setSoTimeout(10000);
                // Marked connected only after every step succeeded. notify() then wakes the
                // receiver.
                status = CONNECTED;
                synchronized(this) {
                    notify();
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // A partial connect is undone. disconnect() also handles a null connection.
                disconnect();
                return false;
            }
        } else {
            return true;
        }
    }
    
    /**
     * This method can be invoked as many times as needed.
     * It closes the network connection and resets the network state
     * to be ready for further calls to 'connect'.
     */
    public void disconnect() {
        if(connection!=null) {
            Enumeration e = activeSessions.elements();
            //Let's abort all the active sessions
            while(e.hasMoreElements()) {
                ((ProtocolChooser)e.nextElement()).abort();
            }
            
            //Abort all the pending acknowledgers
            e = acks.elements();
            while(e.hasMoreElements()) {
                ((Acknowledger)e.nextElement()).abort();
            }
            
            //Let's wait for a few seconds to let the threads abort..
            int counter = 0;
            // Polls for sessions to finish, waking every 5000 ms up to three times, so at most
            // about 15 s.
            while(activeSessions.size()>0 && counter<3) {
                synchronized(this) {
                    try {
                        wait(5000);
                    } catch(Exception ex) {
                    }
                    counter++;
                }
            }
            
            //let's empty some structures...
            activeSessions.clear();
            // Leftover sessions are dropped whether or not they finished.
            sockets.clear();
            acks.clear();
            try {
                connection.leaveGroup(group);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // The finally block marks the network disconnected and closes the socket even if
                // leaveGroup() fails.
                status = DISCONNECTED;
                synchronized(this) {
                    notify();
                }
                connection.close();
                connection = null;
                System.err.println("Disconnected");
            }
        } else {
            System.err.println("Disconnected-not connected before!");
            status = DISCONNECTED;
        }
    }
    
    /**
     * Stops the execution of the protocol. Once invoked,
     * the protocol cannot be restarted, that is, the 
     * 'run' method cannot be any longer used 
     * for the same protocol object.
     */
    public void exit() {
        if(status==CONNECTED)
            disconnect();
        // disconnect() runs first, so sessions are aborted before the threads stop.
        exit = true;
        synchronized(this) {
            notify();
        }
        messages.flush();
        // null is the processor's stop marker. run() never queues a null received packet.
        messages.addElement(null);
    }
    
    /**
     * Sends the given data to the host it carries. If the result was
     * <code>TRUE</code> it means that a good successful send was made,
     * otherwise it indicates the sending was unsuccessful.
     * @param data The data to send
     * @return <code>TRUE</code> if good sending, else <code>false</code>
     */
    public boolean send(Data data){
        UDPHost host = (UDPHost)data.getHost();
        try {
            DatagramPacket packet = new DatagramPacket(data.getData(), data.getData().length, InetAddress.getByName(host.getAddress()), host.getPort());
    		// Sent from the private socket, so the source port is the one the locator advertised.
    		privateConnection.send(packet);
            System.err.println("Sent "+new String(data.getData())+" to "+data.getHost().getPrimaryID());
            return true;
        } catch (Exception e) {
            System.err.println("Failed to send data. reason: "+e.getMessage());
            // Any failure, including a null host, returns false rather than throwing.
            return false;
            }
    }
    
    public Sender createSender(Host host, Object sessionID) {
        return null;
    }
    
    /**
     * Opens a new listening socket for the given host and using the given 
     * session identifier.
     * @param host The host that invoked the corresponding 'createSender'
     * @param sessionID The identifier of the new connection.
     * @return A<code>Listener</code> object if all went well ok, 
     * null otherwise.
     */
    public Listener createListener(Host host, Object sessionID) {
        DatagramSocket privateConnection = null;
        try {
            // One fresh socket per session. On success the returned UDPListener takes it over.
            privateConnection = new java.net.DatagramSocket();
            // Format: "LISTENING,<sessionID>,<port>", sent to the host's advertised port.
            String message = "LISTENING,"+sessionID+","+privateConnection.getLocalPort();
            DatagramPacket packet = new java.net.DatagramPacket(message.getBytes(), message.getBytes().length, java.net.InetAddress.getByName(((UDPHost)host).getAddress()), ((UDPHost)host).getPort());
            Acknowledger ack = new UDPAcknowledger(3000, 9, privateConnection, "ACK,LISTENER,"+sessionID, packet);
            // Stored under the exact reply text, which parseMessage() uses as the lookup key.
            acks.put("ACK,LISTENER,"+sessionID, ack);
            if(ack.verify()) {
                return new UDPListener(privateConnection, (UDPHost)host);
            } else {
                privateConnection.close();
                return null;
            }
        } catch(Exception e) {
            if(privateConnection!=null) {
                privateConnection.close();
            }
            return null;
        }
    }
    
    /**
     * Invoked by the ProtocolChooser once it sends the
     * sender object back to the Listener created, in order
     * to allow the ProtocolChooser to destroy the session. 
     * @param sessionID The session to remove.
     * @throws InvalidSessionIDException if the session doesn't exist.
     */
    public void removeSession(Object sessionID) throws InvalidSessionIDException {
        // activeSessions and sockets are both keyed by session ID.
        if (!activeSessions.containsKey(sessionID)) {
            throw new InvalidSessionIDException("Not such session registered.", sessionID);
        } else {
            activeSessions.remove(sessionID);
            sockets.remove(sessionID);
        }
    }
    
    /**
     * Invoked by the ProtocolChooser to register the session for further
     * parsing in the MessageQueueProcessor.
     * @param chooser The ProtocolChooser to register.
     * @throws ExistingSessionIDException If the session already exists. If this
     * exception is raised, the ProtocolChooser must be aborted.
     */
    public void registerSession(ProtocolChooser chooser) throws ExistingSessionIDException{
        // A duplicate ID throws, and the existing chooser is kept.
        if(activeSessions.containsKey(chooser.getSessionID())) {
            throw new ExistingSessionIDException("Session already registered", chooser.getSessionID());
        } else {
            activeSessions.put(chooser.getSessionID(), chooser);
        }
    }
        
    /**
     * Dispatches received comma-separated messages by their first token. Neither a session ID nor
     * a payload token can contain a comma.
     */
    private class MessageQueueProcessor implements Runnable {
        private Hashtable activeSessions, acks, sockets;
        private Queue queue;
        private LocalHost localhost;
        private Network network;
        
        public MessageQueueProcessor(Queue queue, Hashtable activeSessions, Hashtable acks, LocalHost localhost, Network network, Hashtable sockets) {
            this.queue = queue;
            this.localhost = localhost;
            this.activeSessions = activeSessions;
            this.acks = acks;
            this.network = network;
            this.sockets = sockets;
        }
        
        public void parseMessage(Data data) {
            String message = new String(data.getData()).trim();
            if(!message.equals("")) {
                StringTokenizer st = new StringTokenizer(message, ",");
                String proto = st.nextToken();
                UDPHost host = (UDPHost)data.getHost();
                if(proto.equals("LISTENING")) {
                    try {
                        String sessionID = st.nextToken();
                        System.err.println("Listening sessionID: "+sessionID);
                        // The ID is looked up as a String, so it only matches sessions whose ID
                        // equals that string.
                        ProtocolChooser chooser = (ProtocolChooser)activeSessions.get(sessionID);
                        if(chooser!=null) {
                            System.err.println("Found registered protocol");
                            try {
                                DatagramSocket socket = new DatagramSocket();
                                int port = Integer.parseInt(st.nextToken());
                                chooser.setSender(new UDPSender(socket, host, port));
                                System.err.println("---Set the sender reference.");
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Choosers waiting for their sender are woken even if creating it
                                // failed.
                                synchronized(chooser) {
                                	System.err.println("---Synchronized the protocol");
                                    chooser.notifyAll();
                                    System.err.println("--Notified (active sessions: "+activeSessions.size()); 
                                }
                                // The acknowledgement is sent whether or not the sender was set.
                                data = new DataPacket(data.getHost(), true, "ACK,LISTENER,"+sessionID);
                                network.send(data);
                            }
                        } else {
                            System.err.println("No registered protocol found");
                        }
                    } catch (Exception e){
                        System.err.println("error parsing listening data");
                        e.printStackTrace();
                    }
                } else if (proto.equals("ACK")) {
                    // The whole message is the key, for example "ACK,LISTENER,42" matches the
                    // entry made by createListener() for session 42.
                    Acknowledger ack = (UDPAcknowledger)acks.get(message);
                    if(ack!=null) {
                        if(ack.match(message)){
                        acks.remove(message);
                        System.err.println("Received an acknowledgement that matched an Acknowledger");
                        }
                    } else {
                        System.err.println("Received an acknowledgement that didn't match an Acknowledger");
                    }
                } else { //proto is not reserved
                    // Any other first token is passed on as {proto, host, remaining tokens}. The
                    // host is null if the sender is not in reach.
                    Object array[] = new Object[st.countTokens()];
                    int i = 0;
                    while(st.hasMoreTokens()) {
                        array[i++]=st.nextToken();
                    }
                    localhost.queue(new Object[]{proto, data.getHost(), array});
                }
            } else {
                System.err.println("UDPNetwork.messageQueueProcessor: Why did we receive nothing?");
            }
        }
        
        public void run() {
            try {
                Object data = queue.getElement();
                // null is the exit marker queued by exit().
                while(data != null) {
                    // A message that fails to parse is dropped; the loop goes on with the next one.
                    try {
                        parseMessage((Data)data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    data = queue.getElement();
                }
            } catch (Exception e){
                e.printStackTrace();
            } 
            System.err.println("Network.MessageQueueProcessor exiting...");
        }
    }
}
