/*
 * Stand-in for the maker's native renderer library Pathfinder_jni (not available).
 * TestSim loads it with System.loadLibrary("Pathfinder_jni"); nothing in this project's
 * Java calls into it, so the library is empty: it only has to load.
 * Built by stubs/natives.sh (run by the Maven build) into target/native/libPathfinder_jni.so.
 */
int pathfinder_jni_stand_in = 0;
