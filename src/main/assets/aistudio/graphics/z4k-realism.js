/* Stand-in: the game's bundled graphics script z4k-realism.js is not part of this app; this file only keeps its name served. */
