/*
 * Handler that overrides nothing, so every session event gets IoHandlerAdapter's default
 * behaviour.
 */
package camera.local.com.cameraapplication.niosocket;

import org.apache.mina.core.service.IoHandlerAdapter;

public class ClientHandler extends IoHandlerAdapter {
}
