package com.nortetix.mirror.model;

import org.jetbrains.annotations.NotNull;

/**
 * Properties of a FileMaker database that is reached through a FileMaker Server: the server's
 * own file, or the hosted file that FileMaker Pro/Go clients are copies of.
 */
public interface FileMakerPropertiesV6 extends DatabaseProperties {

    /**
     * @return the properties of the file on FileMaker Server.
     */
    @NotNull
    FMServerPropertiesV6 getServerProperties();
}
