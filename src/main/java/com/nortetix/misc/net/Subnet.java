/*
 * Tells whether an address is on the same subnet as this host. It compares the address, prefix bit
 * by prefix bit, with every address of every interface that is up. inSubnet compares raw address
 * bytes, so IPv4 and IPv6 addresses never match each other.
 */
package com.nortetix.misc.net;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class Subnet {

    private Subnet() { }

    /**
     * True when {@code address} lies in the subnet of one of this host's active network interfaces.
     */
    public static boolean isSameSubnet(InetAddress address) throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp()) {
                continue;
            }
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                if (inSubnet(address, interfaceAddress.getAddress(), interfaceAddress.getNetworkPrefixLength())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the first {@code prefixLength} bits of both addresses (of the same family) are equal. */
    static boolean inSubnet(InetAddress address, InetAddress network, int prefixLength) {
        byte[] a = address.getAddress();
        byte[] b = network.getAddress();
        if (a.length != b.length || prefixLength < 0) {
            return false;
        }
        // For a prefix of 20, fullBytes is 2 and remainingBits is 4. A prefix longer than the
        // address, say 40 on IPv4, is capped at 4 full bytes and then counts as a match.
        int fullBytes = Math.min(prefixLength / 8, a.length);
        for (int i = 0; i < fullBytes; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        int remainingBits = prefixLength % 8;
        if (remainingBits == 0 || fullBytes >= a.length) {
            return true;
        }
        int mask = (0xFF << (8 - remainingBits)) & 0xFF;
        return (a[fullBytes] & mask) == (b[fullBytes] & mask);
    }
}
