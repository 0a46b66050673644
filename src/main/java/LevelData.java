/**
 * The career, challenge and record tables. A track is 0 to 5 (the "/2" entry, trackIndex); a
 * region is a row of GameCanvas.regionTable, which names and pictures one track; a mode is a row of
 * GameCanvas.modeTable and the race's gameMode: 0 race, 1 time trial, 2 duel, 3 elimination,
 * 4 overtake. Times are whole seconds; the readers shift them to 1/4096 s.
 */
final class LevelData {
    private LevelData() {
    }

    // Challenge records at kind * 9 + event * 3 + rank: 0-8 trial seconds (best first), 9-17 cars passed (most first).
    static final int[] defaultRecords = {88, 98, 108, 88, 98, 108, 94, 104, 114, 6, 4, 2, 7, 5, 3, 8, 6, 4};

    // Per area: the cars (0-8) unlocked when its final stage opens the next area; the last area opens none.
    static final int[][] unlockedCars = {{4, 6}, {8, 2}, {3, 5}, {7}, {1}, {}};

    // Per track: time trial (2 laps) targets in seconds, {gold, silver, bronze}; past bronze a career trial is lost.
    // Gold is a few seconds above a good drive of the first car (the autopilot's: 84, 82, 84, 88, 90, 83 s).
    static final int[][] timeTargets = {{88, 98, 108}, {86, 96, 106}, {88, 98, 108}, {92, 102, 112}, {94, 104, 114},
            {87, 97, 107}};

    // Per track: [2] is the time trial limit in seconds the "time running out" warnings count to (= timeTargets).
    static final int[][] timeLimits = timeTargets;

    // Per track: overtake (120 s, 16 rivals) targets in cars passed, {gold, silver, bronze}, each 0-9 (a HUD digit).
    static final int[][] overtakeTargets = {{6, 4, 2}, {6, 4, 2}, {7, 5, 3}, {7, 5, 3}, {8, 6, 4}, {8, 6, 4}};

    // Per gameMode: race text ids {intro, win, lose}, -1 for none (5 and 6 have a race branch but no stage uses them).
    static final int[][] modeTextIds = {{80, -1, -1}, {81, 82, 83}, {84, 85, 86}, {87, 88, 89}, {90, 91, 92},
            {-1, -1, -1}, {-1, -1, -1}};

    // Per area * 3 + stage: {region, mode, track}; track = regionTable[region][2]; stage 2 is the area's final.
    static final int[][] stages = {{4, 0, 0}, {2, 1, 1}, {0, 2, 2}, {2, 0, 1}, {0, 4, 2}, {5, 3, 3},
            {0, 1, 2}, {5, 0, 3}, {1, 2, 4}, {5, 4, 3}, {1, 1, 4}, {3, 0, 5},
            {1, 0, 4}, {3, 4, 5}, {4, 3, 0}, {3, 1, 5}, {4, 2, 0}, {2, 0, 1}};

    // Per challenge kind (0 time trial, 1 overtake): 3 events of {region, mode, track}.
    static final int[][] challenges = {{4, 1, 0, 0, 1, 2, 1, 1, 4}, {2, 4, 1, 5, 4, 3, 3, 4, 5}};

    // Challenge kinds as pairs {mode, menu text id of its description}.
    static final int[] challengeKinds = {1, 500, 4, 501};

    // Per area * 3 + stage: {map point} (= the stage's region), marked on the area map.
    static final int[][] stageMapPoints = {{4}, {2}, {0}, {2}, {0}, {5}, {0}, {5}, {1}, {5}, {1}, {3}, {1}, {3}, {4}, {3},
            {4}, {2}};

    // Per region: {x, y} of its map point on the 320x240 screen, inside the map band y 78-183.
    static final int[][] mapPoints = {{70, 105}, {160, 95}, {250, 110}, {95, 160}, {185, 145}, {265, 170}};
}
