/*
 * Replacement chat server written for this project's tests and start command: writes the hosts
 * file that the JVM reads through -Djdk.net.hosts.file, so that localhost and each seeded
 * organisation's <subdomain>.localhost resolve to the loopback address the server listens on.
 * ChatServer.start writes it where that property points.
 */
package com.welsabex.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class HostsFile {

    /** IPv4 loopback: where every name of the server points. */
    private static final String LOOPBACK = "127.0.0.1";

    private HostsFile() {
    }

    /** Writes localhost and the seed's organisation subdomains, one "address name" line each. */
    public static void write(Path path) throws IOException {
        StringBuilder hosts = new StringBuilder(LOOPBACK + " localhost\n");
        for (State.Organization org : State.readSeed().organizations) {
            hosts.append(LOOPBACK).append(' ').append(org.subdomain).append(".localhost\n");
        }
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        Files.write(path, hosts.toString().getBytes(StandardCharsets.UTF_8));
    }
}
