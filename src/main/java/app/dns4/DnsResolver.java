/*
 * Resolves a host name by sending a raw DNS query over UDP to each configured server and turning
 * the matching answers into DnsIpModel entries for a callback. resolve drops concurrent repeats of
 * the same host and record type through inFlightKeys, removes servers of excluded provider types,
 * and converts each server's dotted address to four bytes before calling queryServer. queryServer
 * builds the query with DnsQueryBuilder, waits for one reply, parses it with DnsMessageParser, and
 * calls itself again on a timeout. All of this runs synchronously on the calling thread.
 */
package app.dns4;

import android.text.TextUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.dns5.DnsIpModel;

import log2.Logger;

import app.dnsproto.DnsAnswer;
import app.dnsproto.DnsCallback;
import app.dnsproto.DnsMessageParser;
import app.dnsproto.DnsProvider;
import app.dnsproto.DnsQueryBuilder;
import app.dnsproto.DnsRecordType;

import app.dnsutil.ExceptionFormatter;

public final class DnsResolver {
    public static volatile DnsResolver instance;

    public static DnsResolver getInstance() {
        if (instance == null) {
            synchronized (DnsResolver.class) {
                if (instance == null) {
                    instance = new DnsResolver();
                }
            }
        }
        return instance;
    }
    /**
     * The built-in servers, filled once in the static block; resolve copies the list for each
     * request, so exclusions never change it.
     */
    public static final ArrayList dnsServers;
    /**
     * Holds keys of host and record type for lookups now running; it is only touched while holding
     * this instance's lock.
     */
    public final HashSet inFlightKeys = new HashSet();

    public static final class DnsServerWrapper {
        public final String address;
        public final DnsProvider type;

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder("DnsServerWrapper: dnsServer: ");
            sb.append(this.address);
            sb.append(", type: ");
            sb.append(this.type.typeName);
            return sb.toString();
        }

        public DnsServerWrapper(String address, DnsProvider dnsProvider) {
            this.address = address;
            this.type = dnsProvider;
        }
    }

    static {
        ArrayList servers = new ArrayList();
        dnsServers = servers;
        // The only built-in server, tagged with its DnsProvider so that resolve can exclude it by
        // type.
        servers.add(new DnsServerWrapper("223.5.5.5", DnsProvider.ALIDNS));
    }

    public static ArrayList queryServer(String host, byte[] serverAddress, DnsProvider dnsProvider, int retryCount, DnsRecordType dnsRecordType) {
        String socketError = "ERROR\tCould not create socket";
        // retryCount starts at 0 and grows by one per timeout, so one call sends at most three
        // queries (tries 0, 1 and 2); the fourth call returns null here.
        if (retryCount > 2) {
            Logger.info("RpcDnsServiceImpl", "ERROR\tMaximum number of retries 2 exceeded");
            return null;
        }
        HashMap tags = new HashMap();
        HashMap measures = new HashMap();
        tags.put("host", host);
        tags.put("server_type", dnsProvider.typeName);
        measures.put("retry_count", Double.valueOf((double) retryCount));
        long startTime = System.currentTimeMillis();
        DatagramSocket datagramSocket = null;
        try {
            datagramSocket = new DatagramSocket();
            // Each receive waits up to 5000 ms, so three timeouts cost about 15 seconds in all.
            datagramSocket.setSoTimeout(5000);
            // A 4-byte array gives an IPv4 address; an array of the wrong length raises
            // UnknownHostException, which is caught below.
            InetAddress serverInet = InetAddress.getByAddress(serverAddress);
            byte[] query = new DnsQueryBuilder(host, dnsRecordType).build();
            // A reply longer than 1024 bytes is cut to fit this buffer.
            byte[] buffer = new byte[1024];
            // Port 53 is the standard DNS port.
            DatagramPacket queryPacket = new DatagramPacket(query, query.length, serverInet, 53);
            DatagramPacket replyPacket = new DatagramPacket(buffer, 1024);
            datagramSocket.send(queryPacket);
            datagramSocket.receive(replyPacket);
            long receivedTime = System.currentTimeMillis();
            datagramSocket.close();
            StringBuilder sb = new StringBuilder("Response received after ");
            sb.append(receivedTime - startTime);
            sb.append(" msec (");
            sb.append(retryCount - 1);
            sb.append(" retries)");
            Logger.info("RpcDnsServiceImpl", sb.toString());
            ArrayList answers = new DnsMessageParser(replyPacket.getData(), query.length, dnsRecordType).parse();
            measures.put("success_count", Double.valueOf(1.0d));
            measures.put("cost", Double.valueOf((double) (System.currentTimeMillis() - startTime)));
            return answers;
        } catch (SocketException e) {
            Logger.info("RpcDnsServiceImpl", socketError, e);
            measures.put("success_count", Double.valueOf(0.0d));
            tags.put("errMsg", ExceptionFormatter.format(e));
            measures.put("cost", Double.valueOf((double) (System.currentTimeMillis() - startTime)));
            return null;
        } catch (UnknownHostException e) {
            Logger.info("RpcDnsServiceImpl", "ERROR\tUnknown host", e);
            measures.put("success_count", Double.valueOf(0.0d));
            tags.put("errMsg", ExceptionFormatter.format(e));
            measures.put("cost", Double.valueOf((double) (System.currentTimeMillis() - startTime)));
            return null;
        } catch (SocketTimeoutException e) {
            Logger.info("RpcDnsServiceImpl", "ERROR\tSocket Timeout", e);
            Logger.info("RpcDnsServiceImpl", "Reattempting request...");
            measures.put("success_count", Double.valueOf(0.0d));
            tags.put("errMsg", ExceptionFormatter.format(e));
            measures.put("cost", Double.valueOf((double) (System.currentTimeMillis() - startTime)));
            datagramSocket.close();
            return queryServer(host, serverAddress, dnsProvider, retryCount + 1, dnsRecordType);
        } catch (Exception e) {
            Logger.info("RpcDnsServiceImpl", "request dns exception", e);
            measures.put("success_count", Double.valueOf(0.0d));
            tags.put("errMsg", ExceptionFormatter.format(e));
            measures.put("cost", Double.valueOf((double) (System.currentTimeMillis() - startTime)));
            return null;
        } catch (Throwable th) {
            measures.put("success_count", Double.valueOf(1.0d));
            measures.put("cost", Double.valueOf((double) (System.currentTimeMillis() - startTime)));
            throw th;
        } finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
    }

    public final void resolve(String host, DnsRecordType dnsRecordType, HashSet excludedProviders, DnsCallback dnsCallback) {
        // An empty host returns without calling the callback.
        if (TextUtils.isEmpty(host)) {
            Logger.info("RpcDnsServiceImpl", "resolveDns return for hostname is empty");
            return;
        }
        // The key joins the host and the record type's name around "::", so the same host can be
        // resolved for different types at the same time.
        String requestKey = host + "::" + dnsRecordType.name();
        synchronized (this) {
            // A repeat request returns at once without calling its callback; only the first caller
            // receives the result.
            if (this.inFlightKeys.contains(requestKey)) {
                StringBuilder sb = new StringBuilder("resolveDns for: ");
                sb.append(host);
                sb.append(" is requesting, so return");
                Logger.info("RpcDnsServiceImpl", sb.toString());
                return;
            }
            this.inFlightKeys.add(requestKey);
        }
        StringBuilder beginLog = new StringBuilder("begin dns rpc request, host: ");
        beginLog.append(host);
        beginLog.append(", type: ");
        beginLog.append(dnsRecordType);
        Logger.info("RpcDnsServiceImpl", beginLog.toString());
        ArrayList servers = new ArrayList();
        // Working on a copy keeps exclusion from shrinking the shared list.
        servers.addAll(dnsServers);
        if (!excludedProviders.isEmpty()) {
            ArrayList excluded = new ArrayList(excludedProviders.size());
            Iterator it = servers.iterator();
            while (it.hasNext()) {
                DnsServerWrapper dnsServerWrapper = (DnsServerWrapper) it.next();
                // A server is dropped when its provider type is in excludedProviders; null entries
                // are left for the loop below to skip.
                if (dnsServerWrapper != null && excludedProviders.contains(dnsServerWrapper.type)) {
                    excluded.add(dnsServerWrapper);
                }
            }
            servers.removeAll(excluded);
            StringBuilder excludedLog = new StringBuilder("exclude dns dnsServers: ");
            excludedLog.append(Arrays.asList(new ArrayList[]{excluded}).toString());
            Logger.info("RpcDnsServiceImpl", excludedLog.toString());
        }
        StringBuilder serversLog = new StringBuilder("dnsServers: ");
        serversLog.append(Arrays.asList(new ArrayList[]{servers}).toString());
        Logger.info("RpcDnsServiceImpl", serversLog.toString());
        Iterator serverIterator = servers.iterator();
        while (serverIterator.hasNext()) {
            DnsServerWrapper server = (DnsServerWrapper) serverIterator.next();
            if (server != null) {
                String serverAddress = server.address;
                if (!TextUtils.isEmpty(serverAddress)) {
                    if (!TextUtils.isEmpty(serverAddress)) {
                        int i = 0;
                        // Each dotted part becomes one byte, in order. A part outside 0..255
                        // throws NumberFormatException, and more than four parts overflow the
                        // 4-byte buffer.
                        ByteBuffer buffer = ByteBuffer.allocate(4);
                        String[] parts = serverAddress.split("\\.");
                        while (i < parts.length) {
                            int octet = Integer.parseInt(parts[i]);
                            if (octet < 0 || octet > 255) {
                                throw new NumberFormatException("ERROR\tIncorrect input syntax: IP Address numbers must be between 0 and 255, inclusive.");
                            }
                            // The cast keeps the low eight bits: 200 is stored as -56, which is
                            // the bit pattern the address needs.
                            buffer.put((byte) octet);
                            i++;
                        }
                        // Each server starts its own retry count at 0.
                        ArrayList answers = queryServer(host, buffer.array(), server.type, 0, dnsRecordType);
                        // A null or empty answer list skips the callback for this server and moves
                        // on to the next one.
                        if (answers != null && !answers.isEmpty()) {
                            ArrayList ipModels = null;
                            if (!answers.isEmpty()) {
                                ipModels = new ArrayList(answers.size());
                                Iterator answerIterator = answers.iterator();
                                while (answerIterator.hasNext()) {
                                    DnsAnswer dnsAnswer = (DnsAnswer) answerIterator.next();
                                    // Answers of other record types are dropped, so ipModels can
                                    // be empty even when the reply held answers.
                                    if (!(dnsAnswer == null || dnsAnswer.type != dnsRecordType)) {
                                        DnsIpModel dnsIpModel = new DnsIpModel();
                                        dnsIpModel.hostname = host;
                                        dnsIpModel.ttl = dnsAnswer.ttl;
                                        dnsIpModel.ip = dnsAnswer.ip;
                                        // Treats ttl as seconds and makes an absolute expiry in
                                        // milliseconds: a ttl of 60 gives now plus 60000. The
                                        // 1000L keeps the product a long.
                                        dnsIpModel.expireTime = dnsAnswer.ttl * 1000L + System.currentTimeMillis();
                                        dnsIpModel.type = dnsAnswer.type;
                                        dnsIpModel.serverType = server.type;
                                        ipModels.add(dnsIpModel);
                                    }
                                }
                            }
                            StringBuilder endLog = new StringBuilder("end dns rpc request, host: ");
                            endLog.append(host);
                            endLog.append(", type: ");
                            endLog.append(dnsRecordType);
                            endLog.append(", ipModelList: ");
                            endLog.append(ipModels);
                            Logger.info("RpcDnsServiceImpl", endLog.toString());
                            // Runs once for every server that answers, so with several servers the
                            // callback may run more than once; with the single built-in server it
                            // runs at most once.
                            dnsCallback.onResult(ipModels);
                        }
                    } else {
                        throw new IllegalArgumentException("resolveDns argument is invalide, server is empty");
                    }
                }
            }
        }
        // Removing the key lets later calls for this host and type query again.
        synchronized (this) {
            this.inFlightKeys.remove(requestKey);
        }
    }
}
