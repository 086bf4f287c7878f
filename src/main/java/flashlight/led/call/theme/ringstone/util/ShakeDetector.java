/*
 * Turns raw accelerometer readings into shake callbacks. Each sample arriving more than 100 ms
 * after the last accepted one is compared with it. Three fast changes, each within 500 ms of the
 * previous one, fire ShakeListener.onShake, and after a shake fires the next one can't fire for
 * one second. startListening registers with the sensor service only when the "shake" preference
 * (default on) allows it, and stopListening detaches.
 */
package flashlight.led.call.theme.ringstone.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dalnevan.base.util.PrefUtil;

public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();
    }

    private SensorManager sensorManager;
    private ShakeListener listener;
    private long lastShakeTime;
    private long lastTimestamp;
    private float lastX = -1, lastY = -1, lastZ = -1;
    private int shakeCount = 0;
    private long lastMotionTime;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long currentTime = System.currentTimeMillis();
            // This runs before the range and interval checks, so a pause of more than 500 ms since
            // the last fast change clears a partial count even on a sample that is dropped below.
            if (currentTime - lastMotionTime > 500) {
                shakeCount = 0;  // 重置摇晃次数
            }

            float[] values = event.values;

            // 范围检查
            if (Math.abs(values[0]) > 100 || Math.abs(values[1]) > 100 || Math.abs(values[2]) > 100) {
                return;  // 忽略异常值
            }

            // 采样间隔检查
            if (currentTime - lastTimestamp <= 100) return;

            float x = values[0];
            float y = values[1];
            float z = values[2];

            // 计算速度变化
            long timeDiff = currentTime - lastTimestamp;
            // Change in the sum of the three axes, scaled per ms: a sum going from 9.8 to 16 over
            // 120 ms gives 6.2 / 120 * 10000 ≈ 517, which counts as fast. On the first sample
            // lastTimestamp is 0, so timeDiff is huge and speed is near zero.
            float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / timeDiff * 10000;

            if (speed > 500) {
                shakeCount++;
                if (shakeCount >= 3 && currentTime - lastShakeTime > 1000) {  // 1秒防抖
                    lastShakeTime = currentTime;
                    shakeCount = 0;
                    if (listener != null) {
                        listener.onShake();
                    }
                }
                lastMotionTime = currentTime;
            }

            // Only accepted samples update the baseline; samples dropped above never become the
            // reference.
            lastTimestamp = currentTime;
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    public void startListening(Context context) {
        if (sensorManager != null && PrefUtil.getBoolean(context, "shake", true)) {
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopListening() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }
}
