package com.rsa.ace.techservice.udpserver;

/**
 * A request that can carry extensions.
 */
public interface ExtendableRequest {
    ExtensionBuilder getExtensions();
}
