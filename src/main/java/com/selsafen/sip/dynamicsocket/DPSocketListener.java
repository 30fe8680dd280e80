package com.selsafen.sip.dynamicsocket;

import com.selsafen.sip.media.RtpPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Receives decoded-audio datagrams on one socket and hands each to the player; a listener thread
 * ends after 50 packets, a 5 s silence or any I/O error, and then reports that it has closed.
 */
public class DPSocketListener extends Thread {
    private DatagramSocket datagramSocket;
    RtpPlayer rtpPlayer;
    InetAddress iPAddress;
    int seq;

    public DPSocketListener(DatagramSocket datagramSocket,RtpPlayer rtpPlayer,int seq)
    {
        this.datagramSocket = datagramSocket;
        this.seq = seq;
        try {
            // Without this timeout receive() would block forever once the peer stops sending,
            // leaving the thread alive.
            this.datagramSocket.setSoTimeout(5000);
            iPAddress = InetAddress.getByName("localhost");
            this.rtpPlayer = rtpPlayer;
        }catch (Exception e){e.printStackTrace();}

    }
    public void run()
    {
        // One packet object is reused for every receive, so decode must finish with the bytes
        // before the next receive overwrites them.
        byte[] receiveData = new byte[4024];
        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
        int i =0;
            // play up to 50 received packets, stop on timeout or error
            while(i<50)
            {
                try
                {
                    datagramSocket.receive(receivePacket);
                    // getLength gives the bytes of this datagram only; the rest of the buffer may
                    // hold data from an earlier, longer packet.
                    rtpPlayer.decode(receivePacket.getData(),receivePacket.getLength());
                    i++;

                }
                catch (SocketTimeoutException e)
                {
                    System.out.println("Socket Timeout");
                    break;
                }

                catch (IOException e) {
                    e.printStackTrace();
                    break;

                }
            }
            rtpPlayer.receiverClosed();

    }

}
