"""Level data: each map as rows of text ('#' wall, '=' platform, 'H' ladder, '.' empty) and its
spawns: type, id, tile column, tile row stood on, then the type's other state slots:
  6 energy, 9 ammo, 10 scientist, 23 mine: nothing more
  11 bomb marker, 15 door, 21 light barrier: x offset, y offset, on/off
  13 terminal, 14 generator: x offset, target's screen column and row, target's id, on/off
  24 soldier, 25 radio operator: x offset (over 24: tile centre), patrol from and to column,
     idle ticks, facing (4 right, 5 left), animation after shooting, saved index, animation
A screen is 7 by 7 tiles: screen column = column // 7, screen row = (row * 24 - 2) // 168."""


def grid(cols, rows):
    g = [['.'] * cols for _ in range(rows)]
    solid(g, 0, cols - 1, 0, 0)
    solid(g, 0, cols - 1, rows - 1, rows - 1)
    solid(g, 0, 0, 0, rows - 1)
    solid(g, cols - 1, cols - 1, 0, rows - 1)
    return g


def solid(g, c0, c1, r0, r1, ch='#'):
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1):
            g[r][c] = ch


def ground(g, c0, c1, row):
    """Ground whose top is row, filled down to the map's bottom."""
    solid(g, c0, c1, row, len(g) - 1)


def ladder(g, col, r0, r1):
    solid(g, col, col, r0, r1, 'H')


def screen(col, row):
    return col // 7, (row * 24 - 2) // 168


def soldier(kind, ident, col, row, left, right, facing=5):
    return [kind, ident, col, row, 99, left, right, 10, facing, 100, 0, 100]


def switch(kind, ident, col, row, target_col, target_row, target):
    return [kind, ident, col, row, 0] + list(screen(target_col, target_row)) + [target, 0]


def level_1_1():
    g = grid(90, 27)
    ground(g, 0, 19, 25)
    ground(g, 20, 40, 24)
    ground(g, 41, 74, 22)
    solid(g, 60, 60, 1, 19)           # wall over the door
    solid(g, 65, 74, 18, 18)
    ladder(g, 65, 18, 21)
    solid(g, 62, 74, 11, 11)
    ladder(g, 72, 11, 17)
    ground(g, 75, 89, 8)
    spawns = [
        [23, 1, 16, 25],
        soldier(24, 2, 27, 24, 24, 30),
        [9, 3, 35, 24],
        soldier(25, 4, 46, 22, 46, 46),
        switch(13, 5, 52, 22, 60, 22, 6),
        [15, 6, 60, 22, 0, 0, 0],
        [6, 7, 57, 22],
        soldier(24, 8, 70, 18, 66, 71),
    ]
    return g, spawns


def level_1_2():
    g = grid(80, 26)
    ground(g, 0, 3, 10)
    ground(g, 4, 30, 9)
    for i, col in enumerate(range(31, 51, 5)):
        ground(g, col, col + 4, 12 + 3 * i)
    ground(g, 51, 58, 24)
    # the upper floor: the ladder under the limiter is the only way up
    ground(g, 59, 79, 19)
    ladder(g, 58, 19, 23)
    spawns = [
        soldier(25, 1, 10, 9, 10, 10),
        [11, 2, 18, 9, 0, 0, 0],
        soldier(24, 3, 25, 9, 22, 28),
        [6, 4, 53, 24],
        [11, 5, 64, 19, 0, 0, 0],
        soldier(24, 6, 67, 19, 62, 72),
        [11, 7, 70, 19, 0, 0, 0],
        [10, 8, 75, 19],
    ]
    return g, spawns


def level_1_3():
    g = grid(100, 37)
    ground(g, 0, 10, 25)
    ground(g, 11, 16, 28)
    ground(g, 17, 40, 31)
    ground(g, 41, 46, 34)
    ground(g, 47, 85, 35)
    ground(g, 86, 98, 13)
    ladder(g, 86, 13, 34)
    spawns = [
        soldier(24, 1, 25, 31, 21, 30),
        [9, 2, 33, 31],
        [23, 3, 55, 35],
        soldier(24, 4, 65, 35, 60, 70),
        [6, 5, 75, 35],
        soldier(25, 6, 92, 13, 92, 92),
    ]
    return g, spawns


def level_3_1():
    g = grid(90, 20)
    ground(g, 0, 8, 3)
    for i, col in enumerate(range(9, 27, 6)):
        ground(g, col, col + 5, 6 + 3 * i)
    ground(g, 27, 32, 15)
    ground(g, 33, 59, 16)
    ground(g, 59, 79, 12)
    ladder(g, 59, 12, 15)
    ground(g, 80, 89, 14)
    spawns = [
        [10, 1, 35, 16],
        soldier(24, 2, 39, 16, 37, 41),
        [10, 3, 42, 16],
        switch(14, 4, 45, 16, 55, 16, 6),
        [11, 5, 48, 16, 0, 0, 0],
        [21, 6, 55, 16, 0, 0, 0],
        [10, 7, 65, 12],
        soldier(25, 8, 69, 12, 69, 69),
        [10, 9, 72, 12],
        [11, 10, 77, 12, 0, 0, 0],
    ]
    return g, spawns


def level_3_2():
    g = grid(90, 40)
    ground(g, 0, 8, 3)
    for i, col in enumerate(range(9, 39, 5)):
        ground(g, col, col + 4, 6 + 3 * i)
    ground(g, 39, 65, 22)
    for i, col in enumerate(range(66, 82, 4)):
        solid(g, col, col + 3, 25 + 3 * i, 25 + 3 * i)
    ground(g, 40, 89, 37)
    spawns = [
        [10, 1, 42, 22],
        [11, 2, 46, 22, 0, 0, 0],
        soldier(24, 3, 48, 22, 44, 52),
        [10, 4, 50, 22],
        [11, 5, 54, 22, 0, 0, 0],
        [9, 6, 57, 22],
        [10, 7, 84, 37],
        [11, 8, 80, 37, 0, 0, 0],
        [10, 9, 76, 37],
        [11, 10, 73, 37, 0, 0, 0],
    ]
    return g, spawns


def level_3_3():
    g = grid(110, 20)
    ground(g, 0, 10, 5)
    ground(g, 11, 15, 8)
    ground(g, 16, 20, 11)
    ground(g, 21, 109, 13)
    solid(g, 50, 50, 1, 10)           # wall over the door
    spawns = [
        soldier(24, 1, 30, 13, 26, 34),
        switch(13, 2, 40, 13, 50, 13, 3),
        [15, 3, 50, 13, 0, 0, 0],
        [23, 4, 62, 13],
        [6, 5, 66, 13],
        switch(14, 6, 72, 13, 80, 13, 7),
        [21, 7, 80, 13, 0, 0, 0],
        soldier(25, 8, 90, 13, 90, 90),
        [9, 9, 95, 13],
    ]
    return g, spawns


LEVELS = {}
for key, make in (((1, 1), level_1_1), ((1, 2), level_1_2), ((1, 3), level_1_3),
                  ((3, 1), level_3_1), ((3, 2), level_3_2), ((3, 3), level_3_3)):
    g, spawns = make()
    LEVELS[key] = ([''.join(r) for r in g], spawns)
