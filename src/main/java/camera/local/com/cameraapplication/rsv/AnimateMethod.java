package camera.local.com.cameraapplication.rsv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记方法为一个使用{@link android.support.v4.view.ViewCompat#animate(View)}，或者调用了多个
 * {@code animate}的方法，所有的动画将在同一个动画运行
 * <p/>
 * <p>
 * 这不能和多次调用run()相混淆，run()也是一个动画的一部分
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface AnimateMethod {

}
