package inferno.sim;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.Util;

/**
 * Parameters used in the simulation
 */
public class Param implements Serializable {
	final static long serialVersionUID = 1;

	/** Specifies that the field is an output file. Used to collect the output files
	 * of a parameter set. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface OutputFile {};
	
	
	
	
	
	/// Slot for the nominal amount of time that the scenario is expected to run, in seconds.
	public double max_time = 0.0; 
	
	/// Whether or not a simulation visualization should be shown
	public boolean show_vis = false;
	
	/// Output file for visualization data with occupant degrees of freedom (i.e. positions) represented.
	///@see pfs
	@OutputFile public String out_occ_time_history = "vis.pfd";		
	/// Output file for visualization data with geometry degrees of freedom represented.
	///@see pfs
	@OutputFile public String out_geom_time_history = "geomvis.pfg";	
	/// Output file for an overall summary of the scenario.
	@OutputFile public String out_summary = "summary.txt";						// main summary data

	@OutputFile public String out_performance = "performance.txt";					// performance data
	@OutputFile public String out_room_usage = "rooms.csv";		
	@OutputFile public String out_door_usage = "doors.csv";		
	@OutputFile public String out_occ_cumulative = "occupants.csv";	
	@OutputFile public String out_occ_individual = "occupant_{id}.csv";	
	@OutputFile public String out_clear_times = "clear.csv";			
	/// Outputs to which snapshot data will be written. Each data type will be appended to the name.
	public String out_snapshot_base = "snapshot";					
	/// Output file for simulation results. Contents are PFS format data, meant for compact storage and post-processing of simulation runs.
	///@see pfs
	@OutputFile public String out_results = "results.pfr";						

	/// The initial time step, in seconds.
	public double dt_init = 0.025;
	/// The visualization time interval, in seconds. Defines how often the geometry position data is written to the output file.
	public double dt_vis = 0.25;
	/// The wall displacement "meta" time interval, in seconds. Defined how often the wall displacement data is written to the output file.
	public double dt_wall_meta = 0.50;
	/// The time interval for output of "CSV" style data
	public double dt_csv_data = 5.0;

	/// Additional parameter used in debugging for generation of snapshot data as simulation runs. Defines the simulation time step at which additional snapshot data will be written out. 
	public double dt_snapshot = 120.0;

	/// The standard human readable output
	public transient PrintStream out = System.out;
	/**
	 * Streams are transient, so they are never serialized; readObject rebinds them to the
	 * process's standard streams.
	 */
	public transient PrintStream err = System.err;
	public transient InputStream in = System.in;

	public int slower = 0;


	/// Whether or not agents should push each other. If false, agents will just stand on top of each other
	public boolean handle_collisions = false; 
	public boolean reactive_steering = true;
	/**
	 * Parameter to make sure agents incorporate their current velocity. Will simulate agents wanting to immediately change directions which do not make sense. 
	 * Only takes effect when executing the steer-method directly i.e. "speed rescaling"=no in the options
	 */
	public boolean inertia = true;
	public boolean vel_from_density = true;
	public double specific_flowrate_max = 1.32;			// Maximum flow-rate through a door (people/(m width * s).
	public boolean door_flow_from_density = true;		// Whether doors can throttle people according to the density of their surrounding corridors i.e. using Weidmann relations
	public double door_flow_density_min = 1.9;			// Minimum face density for flowing through door
	public double door_flow_density_max = 3.0;			// Maximum face density for flowing through door

	public boolean print_performance = false;

public double density_max = 3.55;				// Density at which agents are not able to move	
	/**
	 * One inch, which is 0.0254 m.
	 */
	public double max_trim_error = Util.inchesToMeters(1);			// Need to trim the steagent positions by this much in order to prevent penetrations, else...
	public double elevator_call_distance = 0.5;		// Max distance to call an elevator
	public double sfpe_vel_factor_min = 0.15;		// the minimum velocity factor for SFPE velocity from density
	
	// line from [0;1] -> [min_repath_dt,max_repath_dt]
	public double min_repath_dt = 1.;
	public double max_repath_dt = 4.;
	
	public double local_tail_tol_frac = 0.1;
	public double local_speed_avg_time = 2.;		// local speed and direction is averaged over this many seconds.
	
	/// velocity field is updated no more often than this value (seconds). Too many density field updates can affect the value of simulation runs slightly.
	public double density_field_update_interval = 0.1; 
	public double max_pathspeed_history = 5.;	// length of history to keep for predicting local velocity
	public double pathspeed_history_freq = 4.;		// sample rate, in times per second, of the velocity histor
	
	public double door_flowrate_f0 = 0.05;
	public double door_flowrate_Q = 0.5;

	///Whether to run the simulation realtime
	public boolean realtime = false;
	public double boundary_layer = 0.15;	// Distance from static obstacles (e.g. walls) at which Thales agents prefer to stay.
	public boolean shutdown_empty = true;	//whether or not to shut down after the building is successfully empty.

	public double low_speed_threshold = 0.25; //slower than which ThalesBroadcast will notify agents

	/**
	 * After deserialization the transient streams are null. They are reset to System.out, err and
	 * in, and any custom streams set before serialization are not restored.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		out = System.out;
		err = System.err;
		// this.in is needed because the parameter named in shadows the field.
		this.in = System.in;
	}

	/**
	 * Wrapper to do a circular type-cast from string to param. Takes in a string
	 * parameter name and a string parameter value and converts them into the
	 * corresponding Param field.
	 * 
	 * @param key
	 * @param value
	 */
	public void set(String key, String value) {
		// The alias is matched case-insensitively. All other keys must match a field name exactly.
		if (key.equalsIgnoreCase("out_time_history")) key = "out_occ_time_history";	// support older control files
		try {
			// getField only sees public fields. An unknown key throws NoSuchFieldException, which
			// ends in the RuntimeException below.
			Field f = this.getClass().getField(key);
			Class<?> c = f.getType();
			// Only double, int, boolean and String fields can be set. Any other type, such as the
			// stream fields, is rejected.
			if (c.getSimpleName().equals("double")) {
				f.set(this, Double.parseDouble(value));
			}
			else if (c.getSimpleName().equals("int")) {
				f.set(this, Integer.parseInt(value));
			}
			else if (c.getSimpleName().equals("boolean")) {
				// Booleans are given as integers: "0" is false, any other integer is true, and
				// "true" or "false" fail to parse.
				f.set(this, Integer.parseInt(value) != 0); 
			}
			else if (c.getSimpleName().equals("String")) {
				f.set(this, value);
			}
			else throw new Exception("Error setting param " + key);
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including number parse errors, is printed and then rethrown unchecked
			// with the tag and the original message.
			throw new RuntimeException("[0985] " + e.getMessage());
		}
	}
	/**
	 * @param key name of the field to get (using reflection)
	 * @return that field's value
	 */
	public Object get(String key) {
		try {
			Field f = this.getClass().getField(key);
			return f.get(this);
		} catch (Exception e) {
			// An unknown key prints a message and returns null. Primitive values come back boxed.
			System.err.println("[0986] " + e.getMessage());
			return null;
		}
	}
	/**
	 * Uses reflection to access the Param class and create an array of all the
	 * fields that are output files, and returns that array for convenience.
	 * @return an array of all of the output files specified in this Param.
	 * @see Param
	 */
	public File[] getOuputFiles() {
		List<File> fileList = new ArrayList<File>();
		// getFields returns public fields only, so an annotated non-public field is never listed.
		Field[] fields = this.getClass().getFields();
		for (Field f : fields) {
			
			if (f.isAnnotationPresent(OutputFile.class)) {
				try {
					Object obj = f.get(this);
					// Null names are skipped. The cast assumes every annotated field is a String.
					if (obj != null) {
						fileList.add(new File((String) obj)); 
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Order follows the reflection order of the fields, which is unspecified.
		return fileList.toArray(new File[fileList.size()]);
	}
	
}
