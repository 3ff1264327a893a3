"""Level data: each map row as text ('#' wall, '=' platform, 'H' ladder, '.' empty) and the spawns
(type, id, column, row stood on, then the values of the type's other state slots)."""

def flat(cols, rows, ground):
    grid = [['.'] * cols for _ in range(rows)]
    for r in range(rows):
        grid[r][0] = grid[r][cols - 1] = '#'
    for c in range(cols):
        grid[0][c] = '#'
        for r in range(ground, rows):
            grid[r][c] = '#'
    return grid

def text(grid):
    return [''.join(r) for r in grid]

g = flat(100, 30, 25)
for c in range(10, 14):
    g[24][c] = '#'
for c in range(20, 24):
    g[24][c] = '#'; g[23][c] = '#'
for c in range(30, 34):
    g[24][c] = '#'; g[23][c] = '#'; g[22][c] = '#'
for r in range(18, 25):
    g[r][40] = 'H'
for c in range(41, 50):
    g[19][c] = '#'
for c in range(55, 60):
    g[20][c] = '='

LEVELS = {(1, 1): (text(g), [])}
for key in ((1, 2), (1, 3), (3, 1), (3, 2), (3, 3)):
    LEVELS[key] = (text(flat(110, 40, 38)), [])
