/* Stand-in for the game's native library sfunityoffline: the Java side calls none of its functions,
 * so it only has to load. */
int sfunityoffline_loaded = 1;
