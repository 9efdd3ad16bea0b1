/* Stand-in: the game's bundled graphics script sw.js is not part of this app; this file only keeps its name served. */
