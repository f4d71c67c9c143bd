/*
 * Discovers peers over IP multicast and keeps a table of hosts in reach, keyed by primary ID,
 * using four threads. An announcer thread multicasts this host's "<online>" message every 2000 ms,
 * and the receiver thread (run) queues each datagram it reads from the multicast socket as a
 * trimmed string. A processor thread takes strings off that queue, parses them into UDPHost
 * entries in inReach and records the time each primary ID was last seen in times. A timer thread
 * drops entries not refreshed within 6000 ms. Every thread starts idle, so start() must be called
 * (normally after a connection is set), and exit() ends all of them.
 */
package edu.TELTETIA.xmiddle.controller;

import edu.TELTETIA.utils.Queue;
import edu.TELTETIA.xmiddle.framework.controller.Locator;
import edu.TELTETIA.xmiddle.framework.host.Host;
import edu.TELTETIA.xmiddle.framework.host.LinkTable;
import edu.TELTETIA.xmiddle.framework.host.LocalHost;
import edu.TELTETIA.xmiddle.host.UDPHost;
import edu.TELTETIA.xmiddle.host.XPathLinkTable;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
A locator is responsible for the detection of hosts in-reach. It is system
/technology dependent and so it is implemented by the relevant developer.
It is run in a thread which is started when the different xmiddle
components are started. It can be stopped and started later, and it should be
/destroyed when the service is not longer needed (i.e. at 'exit').
* 
*/

public class UDPLocator extends Locator {
	/**
	 * Hands announcement strings from the receiver thread to the processor thread; the string
	 * "EXIT" on it ends the processor.
	 */
	private Queue queue;
	private MulticastSocket connection;
	/**
	 * Primary ID to Long of the last time an announcement from that host was parsed; shared with
	 * the processor, which writes it, and the timer, which reads and prunes it.
	 */
	private Hashtable times;
	private OfflineTimer offlineTimer;
	private OnlineMessage online;
	private MessageQueueProcessor processor;
	/**
	 * stop ends the receiver loop for good; sleep starts true, so the receiver parks until start()
	 * clears it.
	 */
	private boolean stop = false, sleep = true;
	private Thread onlineMessageThread, offlineTimerThread, processorThread, receiverThread;
	
	/**
	 * Order matters here: online must exist before setConnection, which forwards the socket to it,
	 * and inReach and times must exist before the timer and processor are built, because they keep
	 * references to these same tables. The threads started below all stay idle until start().
	 */
	public UDPLocator(LocalHost localhost, MulticastSocket connection, int port, String group, int multicastPort, int segmentSize) {
		super();
		inReach = new Hashtable();
		times = new Hashtable();
        online = new OnlineMessage(localhost, connection, port, group, multicastPort, segmentSize);
		setConnection(connection);
		// Scans every 5000 ms and drops hosts silent for more than 6000 ms.
		offlineTimer = new OfflineTimer(localhost, times, inReach, 5000, 6000);
        this.localhost = localhost;
        
        onlineMessageThread = new Thread(online);
        onlineMessageThread.start();
        
        offlineTimerThread = new Thread(offlineTimer);
        offlineTimerThread.start();
        
        queue = new Queue();
        processor = new MessageQueueProcessor(queue, times, inReach, localhost);
        processorThread = new Thread(processor);
        processorThread.start();
        
        stop=false;
        receiverThread = new Thread(this);
        receiverThread.start();
	}
	
	/**
	 * Sets the port which will be used for the communication with this locator.
	 * @param port The port to use
	 */
	public void setPort(int port) {
		online.setPort(port);
	}
	
    /**
     * Keys are the primary ID strings parsed from announcements, so a lookup only matches with an
     * equal string.
     */
    public boolean isInReach(Object hostID) {
    	if(inReach.containsKey(hostID)) {
            return true;
    	}
    	return false;
    }

    /**
     * Gets a Host object for a host in-reach, using its identifier
     * @param hostID The host identifier
     * @return A Host object, if that host exists in-reach, null otherwise.
     */
    public Host getHost(Object hostID) {
    	// The cast is safe on null, so an unknown ID returns null; a null hostID makes Hashtable
    	// throw.
    	return (Host) inReach.get(hostID);
    }
    
    /**
     * This method stops the execution of the locator and frees up 
     * all resources to enable proper garbage collection
     */
    public void exit() {
        // Sets the flags first, then puts "EXIT" on an emptied queue so the processor's next take
        // ends its loop. Clearing sleep and notifying releases a parked receiver so it can see
        // stop; a receiver blocked in receive returns within the 5000 ms socket timeout.
        stop = true;
        offlineTimer.exit();
        online.exit();
        queue.flush();
        queue.addElement("EXIT");
        sleep = false;
        synchronized(this) {
        	notify();
        }
        connection = null;
    }
	
	/**
	 * this method pauses the execution of the locator, allowing
	 * the resources to be freed. To enable execute again after
	 * invoking 'pause', use 'start' method.
	 */
    public void pause() {
		// Only acts while running. Pending announcements are discarded and both tables are
		// cleared, so every host is forgotten without a hostOutOfReach callback, and the receiver
		// parks on its next pass.
		if(!sleep) {
			online.stop();
			offlineTimer.pause();
			queue.flush();
            sleep = true;
            times.clear();
            inReach.clear();
            synchronized(this) {
            	notify();
            }
		}
    }
    
    /**
     * Enables the locators execution after a 'pause' method has been invoked 
     */
    public void start() {
    	// Only acts while paused. The announcer refuses to start without a connection, so
    	// setConnection should come first. The notify wakes a receiver waiting in run.
    	if(sleep) {
    		offlineTimer.start();
    		online.start();
    		sleep = false;
            synchronized(this) {
                notify();
            }
    	}
    }
    
    /**
     * Returns the<code>Host</code> object for the given protocol dependant 
     * address parameter. 
     * @param address The protocol dependent address, for example the IP of the host.
     * @return The<code>Host</code> object corresponding to the given 'address'
     *         parameter or null if not found.
     */
    public Host getHostByAddress(String address) {
        // Linear scan over the hosts in reach comparing address strings; the first match wins.
        // Every value is cast to UDPHost, which holds because the processor only stores UDPHost
        // objects.
        Enumeration hosts = inReach.elements();
        UDPHost host;
        while(hosts.hasMoreElements()){
            host = (UDPHost) hosts.nextElement();
            if(host.getAddress().equals(address))
                return host;
        }
        System.err.println(address + " not found!");
        return null;      
    }
    
    public void run() {
        // This is where we receive messages from the remote hosts
        DatagramPacket packet;
        byte[] buf = new byte[100];
        while (!stop) {
          if(!sleep) {
            try {
                // A fresh 1024-byte buffer per datagram; longer datagrams are cut to 1024 bytes.
                buf = new byte[1024];
                packet = new DatagramPacket(buf, buf.length);
                // Blocks at most 5000 ms (set in setConnection); the timeout exception is
                // swallowed below, so the loop regularly rechecks stop and sleep.
                connection.receive(packet);
                // getData returns the whole 1024-byte buffer, so trim is what removes the unused
                // NUL bytes after a short message.
                queue.addElement(new String(packet.getData()).trim());
            } catch (Exception e) {
                // no data received
            }
        }
        if(sleep) {
            try {
            synchronized(this) {
                // Rechecking sleep inside the lock prevents waiting forever when start() cleared
                // it and notified between the outer check and this point.
                if(sleep) wait();
            }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        }
        System.err.println("Locator dying...");
    }
        
    /**
     * A null socket is ignored. The 5000 ms timeout is what lets run notice pause and exit, and a
     * failure to set it is only printed while the socket is still used.
     */
    public void setConnection(MulticastSocket connection) {
        if(connection!=null){
            try {
                connection.setSoTimeout(5000);
            } catch (Exception e) {
                e.printStackTrace();
            } 
            this.connection = connection;
            online.setConnection(connection);
        }
    }
    
    private class MessageQueueProcessor implements Runnable {
        private Hashtable times, hosts;
        private Queue queue;
        private LocalHost localhost;
        
        public MessageQueueProcessor(Queue queue, Hashtable times, Hashtable hosts, LocalHost localhost) {
            this.times = times;
            this.queue = queue;
            this.hosts = hosts;
            this.localhost = localhost;
        }
        
        /**
         * Parses by fixed offsets, so fields must come in exactly the order multicastOnline writes
         * them, with no whitespace between tags. Any missing tag or non-numeric port makes
         * substring or parseInt throw, and the message is dropped by the catch.
         */
        public void parseMessage(String message) {
            boolean newHost;
            try {
                if(message.startsWith("<online><primaryID>")) {
                    // 19 is the length of "<online><primaryID>", so aux starts at the primary ID's
                    // value.
                    String aux = message.substring(19, message.length());
                    String primaryID = aux.substring(0, aux.indexOf("</primaryID>"));
                    // Announcements carrying the local primary ID are skipped, so the host never
                    // lists itself.
                    if(!primaryID.equals(localhost.getPrimaryID())) {
                        // Each offset skips a closing tag plus the next opening tag: 25 =
                        // "</primaryID>" (12) + "<secondaryID>" (13). For aux
                        // "A1</primaryID><secondaryID>bob..." the primary ID is "A1", and the cut
                        // at 2+25=27 starts at "bob". Likewise 23, 16 and 20 below.
                        String afterPrimary = aux.substring(primaryID.length()+25, aux.length());
                        String secondaryID = afterPrimary.substring(0, afterPrimary.indexOf("</secondaryID>"));
                        String afterSecondary = afterPrimary.substring(secondaryID.length()+23, afterPrimary.length());
                        String address = afterSecondary.substring(0, afterSecondary.indexOf("</address>"));
                        String afterAddress = afterSecondary.substring(address.length()+16, afterSecondary.length());
                        String port = afterAddress.substring(0, afterAddress.indexOf("</port>"));
                        String afterPort = afterAddress.substring(port.length()+20, afterAddress.length());
                        String segmentSize = afterPort.substring(0, afterPort.indexOf("</segmentSize>"));
                        LinkTable links = new XPathLinkTable(false);
                        UDPHost host = new UDPHost(primaryID, secondaryID, address, Integer.parseInt(port), Integer.parseInt(segmentSize));
                        host.setLinks(links);
                        // Decided before the put below, because after it the key is always
                        // present.
                        if(hosts.containsKey(primaryID)) { 
                            newHost = false;
                        } else {
                            newHost = true;
                        }
                        // Keeps both tags; 12 is the length of "</linktable>".
                        String linkTable = afterPort.substring(afterPort.indexOf("<linktable>"), afterPort.indexOf("</linktable>")+12);
                        links.setLinks(linkTable);
                        // Replaced on every announcement, so address, port, segment size and links
                        // always reflect the latest message.
                        hosts.put(primaryID, host);
                        if(newHost) {
                        	System.err.println("Host "+host.getSecondaryID()+" is now online");
                        }
                        if(newHost) {
                            localhost.hostInReach(host);
                        }
                        // Written last, so a host is only timed once it has been stored.
                        times.put(primaryID, new Long(System.currentTimeMillis()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Locator.MessageQueueParser: received an invalid message");
            }
        }
        
        /**
         * Takes strings until it meets the "EXIT" sentinel from exit(); an interrupt also ends the
         * thread.
         */
        public void run() {
            try {
                String aux = (String)queue.getElement();
                while(!aux.equals("EXIT")) {
                    parseMessage(aux);
                    aux = (String)queue.getElement();
                }
            } catch (InterruptedException e){
                e.printStackTrace();
            } 
            System.err.println("MessageQueueProcessor exiting...");
        }
    }
    
    private class OfflineTimer implements Runnable {
        private final LocalHost localhost;
    	/**
    	 * wait is the pause between scans, and time is how long a host may stay silent before it
    	 * is dropped.
    	 */
    	private Hashtable times, hosts;
        private long wait, time;
        /**
         * execute false ends the thread; sleep starts true, so no scanning happens before start().
         */
        private boolean execute, sleep;
        
        public OfflineTimer(LocalHost localhost, Hashtable times, Hashtable hosts, long wait, long time) {
            this.times = times;
            this.hosts = hosts;
            this.wait = wait;
            this.time = time;
            this.localhost = localhost;
            sleep = true;
            execute = true;

        }
        
        /**
         * Clears sleep so the loop cannot park again, and the notify cuts short a timed or untimed
         * wait.
         */
        public void exit() {
        	execute = false;
        	sleep = false;
        	synchronized(this) {
        		notify();
        	}
        }
        
        public void pause() {
        	if(!sleep) {
        		sleep = true;
        		synchronized(this) {
        			notify();
        		}
        	}
        }
        
        public void start() {
        	if(sleep) {
        		sleep = false;
        		synchronized(this) {
        			notify();
        		}
        	}
        }
        
        /**
         * Takes effect from the next wait.
         */
        public void setWait(long wait) {
            this.wait = wait;
        }
        
        public void setTime(long time) {
            this.time = time;
        }
        
        public void run() {
            while(execute){
            	if(!sleep) {
                Enumeration keys = times.keys();
                Long l;
                UDPHost host;
                while(keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    l = (Long)times.get(key);
                    // With 6000 ms allowed and scans every 5000 ms, a host last heard at t=0 is
                    // dropped at the first scan after t=6000, so at the latest around t=11000.
                    if((System.currentTimeMillis()-l.longValue())>time) {
                    	times.remove(key);
                        // The same primary ID keys both tables, so the removed host goes to the
                        // hostOutOfReach callback.
                        host = (UDPHost)hosts.remove(key);
                        localhost.hostOutOfReach(host);
                        System.err.println("Host "+host.getSecondaryID()+" is offline");
                    }
                }
            	}
                if(!sleep) {
                synchronized(this) {
                    	try {
                    		// Sleeps one scan interval; pause or exit can cut this short through
                    		// notify.
                    		wait(wait);
                    	} catch (InterruptedException e) {
                    		e.printStackTrace();
                    	}
                    }
                }
                if(sleep) {
                	try {
                		synchronized(this) {
                			// The recheck inside the lock avoids waiting through a start() that
                			// ran between the outer check and here.
                			if(sleep) wait();
                		}
                	} catch (InterruptedException e) {
                		e.printStackTrace();
                	}
                }
            }
            System.err.println("OfflineTimer dying");
        }
    }
    
	private class OnlineMessage implements Runnable{
        private final LocalHost localhost;
        private boolean exit, multicast;
        /**
         * Interval between announcements in ms; 2000 gives roughly three chances within the
         * timer's 6000 ms limit.
         */
        private long WAIT = 2000;
        private String connectMsg;
        private byte[] msg;
        private DatagramPacket packet;
        private MulticastSocket connection;
        private int port;
        private InetAddress group;
        private String primaryID, secondaryID, groupAddressString;
        /**
         * PORT is the multicast destination port, while port is this host's private port
         * advertised inside the message.
         */
        private int PORT, segmentSize;

        public OnlineMessage(LocalHost localhost, MulticastSocket connection, int port, String groupAddress, int multicastPort, int segmentSize) {
        	this.localhost = localhost;
        	this.port = port;
        	multicast = false;
        	exit = false;
        	try {
        		// On failure group stays null, and start() retries with groupAddressString.
        		group = InetAddress.getByName(groupAddress);
        	} catch (UnknownHostException e) {
        		e.printStackTrace();
        		System.err.println("We'll try again later");
        	}
        	primaryID = (String)localhost.getPrimaryID();
        	secondaryID = (String)localhost.getSecondaryID();
        	this.connection = connection;
        	this.PORT = multicastPort;
        	this.segmentSize = segmentSize;
        	this.groupAddressString = groupAddress;
        }
        
        public void setSegmentSize(int segmentSize) {
        	this.segmentSize = segmentSize;
        }
        
        public void setConnection(MulticastSocket socket) {
        	this.connection = socket;
         }
        
        public void setPort(int port) {
        	this.port = port;
        }
        
        /**
         * Does nothing but print without a connection, and returns without enabling announcements
         * if the group still cannot be resolved; otherwise the notify wakes the parked run loop.
         */
        public void start() {
        	if(connection == null) {
        		System.err.println("Locator.OnlineMessage: cannot start. No connection given");
        	} else {
        		if(group == null) {
        			try {
        				group = InetAddress.getByName(groupAddressString);
        			} catch (UnknownHostException e) {
        				e.printStackTrace();
        				System.err.println("Locator.OnlineMessage: cannot connect...");
        				return;
        			}
        		}
        	if(!multicast) {
        		multicast = true;
        		synchronized(this) {
        			notify();
        		}
        	}
        }
        }
        
        public void stop() {
        	if(multicast) {
        		multicast = false;
        		synchronized(this) {
        			notify();
        		}
        	}
        }
        
        public void exit() {
        	exit = true;
        	multicast = false;
        	synchronized(this) {
        		notify();
        	}
        }
        
        public boolean isRunning() {
        	return multicast;
        }
       
        private void multicastOnline() {
        	try {
        		// The tag order and adjacency here are what the fixed offsets in parseMessage rely
        		// on. The whole message has to fit in the receiver's 1024-byte buffer, or its
        		// closing tags are cut off and it cannot be parsed.
        		connectMsg = "<online>";
        		connectMsg += "<primaryID>";
        		connectMsg += primaryID;
        		connectMsg += "</primaryID>";
        		connectMsg += "<secondaryID>";
        		connectMsg += secondaryID;
        		connectMsg += "</secondaryID>";
        		connectMsg += "<address>";
        		// Looked up on every send, so the advertised address follows the machine's current
        		// local address.
        		connectMsg += InetAddress.getLocalHost().getHostAddress();
        		connectMsg += "</address>";
        		connectMsg += "<port>";
        		connectMsg += port;
        		connectMsg += "</port>";
        		connectMsg += "<segmentSize>";
        		connectMsg += segmentSize;
        		connectMsg += "</segmentSize>";
        		connectMsg += localhost.getLinks().getLinkTableMessage();
        		connectMsg += "<services>";
        		connectMsg += "</services>";
        		connectMsg += "</online>";

        		msg = connectMsg.getBytes();
        		packet = new DatagramPacket(msg, msg.length, group, PORT);
        		connection.send(packet);
        	} catch(Exception e) {
        		System.err.println("Error multicasting online message");
        		e.printStackTrace();
        	}
        }
        
        public void run() {
            while(!exit){
                if(multicast) {
                    multicastOnline();
                    try {
                        synchronized(this) {
                            // Waits one interval; stop or exit can cut this short through notify.
                            wait(WAIT);
                        }
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                	if(!exit) {
                		try {
                			synchronized(this) {
                				// Parks until start or exit; the recheck inside the lock avoids
                				// sleeping through a notify that came just before.
                				if(!multicast && !exit) wait();
                			}
                		} catch(InterruptedException e) {
                			e.printStackTrace();
                		}
                	}
                }
            }
            System.out.println("Multicaster dying...");
        }
        
        public void setWait(long wait) {
            // Applies from the wait after the next announcement.
            WAIT = wait;
        }
    }
}
