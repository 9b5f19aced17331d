package com.nortetix.mirror.model;

import com.nortetix.core.FeedbackException;
import com.nortetix.security.LoginFailedException;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logs the configuration client in to the sync server.
 */
public interface MirrorConfigLogin extends Remote {

    /**
     * @param clientVersion version of the configuration client, or null if it sent none
     * @return the server interface for this session
     * @throws LoginFailedException if the credentials are refused or the client is too old
     * @throws FeedbackException    if the server cannot accept logins
     */
    @NotNull
    MirrorConfigServer login(String username, String password, @Nullable String clientVersion)
            throws LoginFailedException, RemoteException, FeedbackException;
}
