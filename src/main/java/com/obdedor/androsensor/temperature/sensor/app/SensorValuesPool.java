/*
 * Holds the latest sensor, battery and location readings as public fields of one shared instance,
 * obtained through getInstance, which creates it on the first call and returns the same object
 * afterwards. Other classes, such as ServiceControl through its static vpool field, keep a
 * reference to that one object and use its fields directly, without accessors. Most readings start
 * at -9999, power figures at 0 and text fields empty, so a reader can tell a field never written
 * from a real value only by comparing against these starting values.
 */
package com.obdedor.androsensor.temperature.sensor.app;

import android.os.Messenger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that stores some sensor data and provides functions to allow the data
 * to be read/written from multiple views of the applications.
 * 
 * @see SensorRecorderService
 */
public class SensorValuesPool {

	/**
	 * The single shared instance; null until the first getInstance call.
	 */
	public static SensorValuesPool me = null;
	/**
	 * Assigned an empty map only in the constructor, so it is non-null once the instance exists.
	 */
	public HashMap<String, String> nmealines;

	/**
	 * -9999 marks a reading not yet written; most readings share it, while power figures,
	 * BatteryLastEvent and the barometer's sea-level, hPa and rate fields start at 0.
	 */
	public float AccelerometerXValue = -9999;

	public float AccelerometerYValue = -9999;

	public float AccelerometerZValue = -9999;

	public float GyroskopeXValue = -9999;

	public float GyroskopeYValue = -9999;

	public float GyroskopeZValue = -9999;

	public float LightValue = -9999;

	public float MagneticXValue = -9999;

	public float MagneticYValue = -9999;

	public float MagneticZValue = -9999;

	public float OrientationXValue = -9999;

	public float OrientationYValue = -9999;

	public float OrientationZValue = -9999;

	public float PressureValue = -9999;

	public float ProximityValue = -9999;

	public float TemperatureValue = -9999;

	public float SoundValue = -9999;

	public float BatteryVoltValue = -9999;

	public float BatteryLvlValue = -9999;

	public float BatteryTempValue = -9999;

	public String BatteryPowerDiff = "";

	public float HumidityValue = -9999;

	public float LinearAccelerationXValue = -9999;

	public float LinearAccelerationYValue = -9999;

	public float LinearAccelerationZValue = -9999;

	public float GravityXValue = -9999;

	public float GravityYValue = -9999;

	public float GravityZValue = -9999;

	/**
	 * Sixteen floats, all zero at start; hasrotationmatrix16 stays false until set, so check it
	 * before trusting these zeros.
	 */
	public float[] RotationMatrix = new float[16];

	public boolean hasrotationmatrix16 = false;

	public float LocationLonValue = -9999;

	public float LocationLatValue = -9999;

	public float LocationAltValue = -9999;

	public float LocationSpdValue = -9999;

	public float LocationAccValue = -9999;

	public float LocationOriValue = -9999;

	public float AccelerometerSensorPower = 0;

	public float GyroskopeSensorPower = 0;

	public float LightSensorPower = 0;

	public float MagneticSensorPower = 0;

	public float GravitySensorPower = 0;

	public float LinearSensorPower = 0;

	public float HumiditySensorPower = 0;

	public float OrientationSensorPower = 0;

	public float PressureSensorPower = 0;

	public float ProximitySensorPower = 0;

	public float TemperatureSensorPower = 0;

	public float RotationMatrixPower = 0;

	public String GpsNmeaValue = "";

	/**
	 * Empty here, but the constructor replaces it with the instance's hash code as a string.
	 */
	public String caller = "";

	public int BatteryStatusValue = -9999;

	public int BatteryHealthValue = -9999;

	public String BatteryTechnology = "";

	public float BarometerAltitudeValue = -9999;

	public float SeaLevelPressureValue = 0;

	public float BarometerhPaValue = 0;

	// Altitude(mt)/Air Press (hPa)
	public float BarometerAltitudeRate = 0;

	public int LocationSats = 0;

	public int LocationLockedSats = 0;

	/**
	 * Starts as NaN rather than -9999; test it with Double.isNaN, because NaN compares unequal to
	 * everything, itself included.
	 */
	public double LocationWebAltitude = Double.NaN;

	public String LocationProvider = "";

	public String AccelerometerExtra = "";

	public String GyroskopeExtra = "";

	public String LightExtra = "";

	public String MagneticExtra = "";

	public String OrientationExtra = "";

	public String PressureExtra = "";

	public String ProximityExtra = "";

	public String GravityExtra = "";

	public String LinearExtra = "";

	public String HumidityExtra = "";

	public String DebugCSV = "";

    public float BatteryLastEvent = 0;

	/**
	 * Holds Messenger endpoints; protected, so classes in this package can reach it, and the
	 * constructor leaves the empty list from the initializer in place.
	 */
	protected ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	/**
	 * Constructor
	 */
	private SensorValuesPool() {
		// Field initializers run before this body, so these assignments repeat the same starting
		// values; the body's values are the ones that stick, so a changed default must be made
		// here as well as at the field.
		this.AccelerometerXValue = -9999;
		this.AccelerometerYValue = -9999;
		this.AccelerometerZValue = -9999;
		this.GyroskopeXValue = -9999;
		this.GyroskopeYValue = -9999;
		this.GyroskopeZValue = -9999;
		this.LightValue = -9999;
		this.MagneticXValue = -9999;
		this.MagneticYValue = -9999;
		this.MagneticZValue = -9999;
		this.OrientationXValue = -9999;
		this.OrientationYValue = -9999;
		this.OrientationZValue = -9999;
		this.PressureValue = -9999;
		this.ProximityValue = -9999;
		this.TemperatureValue = -9999;
		this.SoundValue = -9999;
		this.BatteryVoltValue = -9999;
		this.BatteryLvlValue = -9999;
		this.BatteryTempValue = -9999;
		this.BatteryPowerDiff = "";
		this.HumidityValue = -9999;
		this.LinearAccelerationXValue = -9999;
		this.LinearAccelerationYValue = -9999;
		this.LinearAccelerationZValue = -9999;
		this.GravityXValue = -9999;
		this.GravityYValue = -9999;
		this.GravityZValue = -9999;

		// Replaces the array created by the field initializer with a fresh all-zero one.
		this.RotationMatrix = new float[16];
		this.hasrotationmatrix16 = false;

		this.LocationLonValue = -9999;
		this.LocationLatValue = -9999;
		this.LocationAltValue = -9999;
		this.LocationSpdValue = -9999;
		this.LocationAccValue = -9999;
		this.LocationOriValue = -9999;

		this.AccelerometerSensorPower = 0;
		this.GyroskopeSensorPower = 0;
		this.LightSensorPower = 0;
		this.MagneticSensorPower = 0;
		this.GravitySensorPower = 0;
		this.LinearSensorPower = 0;
		this.HumiditySensorPower = 0;
		this.OrientationSensorPower = 0;
		this.PressureSensorPower = 0;
		this.ProximitySensorPower = 0;
		this.TemperatureSensorPower = 0;
		this.RotationMatrixPower = 0;

		this.GpsNmeaValue = "";
		this.caller = String.valueOf(this.hashCode());

		this.BatteryStatusValue = -9999;
		this.BatteryHealthValue = -9999;
		this.BatteryTechnology = "";

		this.BarometerAltitudeValue = -9999;
		this.SeaLevelPressureValue = 0;
		this.BarometerhPaValue = 0;
		this.BarometerAltitudeRate = 0;
		this.LocationSats = 0;
		this.LocationLockedSats = 0;
		this.LocationWebAltitude = Double.NaN;
		this.LocationProvider = "";
		this.nmealines = new HashMap<String, String>();

		this.AccelerometerExtra = "";
		this.GyroskopeExtra = "";
		this.LightExtra = "";
		this.MagneticExtra = "";
		this.OrientationExtra = "";
		this.PressureExtra = "";
		this.ProximityExtra = "";
		this.GravityExtra = "";
		this.LinearExtra = "";
		this.HumidityExtra = "";
		this.DebugCSV = "";

		// Registers the instance in me during construction, before getInstance's own assignment of
		// the same object.
		me = this;
	}

	/**
	 * Returns a singleton
	 * 
	 * @return Instance of the SensorValuesPool class
	 */
	public static SensorValuesPool getInstance() {
		// Creates the instance only on the first call; each later call returns that same object.
		if (me == null) {
			me = new SensorValuesPool();
		}
		return me;
	}
}
