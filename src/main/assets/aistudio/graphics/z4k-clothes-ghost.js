/* Stand-in: the game's bundled graphics script z4k-clothes-ghost.js is not part of this app; this file only keeps its name served. */
