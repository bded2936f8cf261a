/*
 * Declares an empty public class with no fields or methods.
 */
package camera.local.com.cameraapplication.niosocket;

public class MinaClient {
}
