package camera.local.com.cameraapplication.service;

/**
 * 只作为 MainActivity 中一个未使用字段的类型，没有任何行为
 */
public class SocketService {
}
