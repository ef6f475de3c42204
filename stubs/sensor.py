#!/usr/bin/env python3
"""Stand-in for the serial CCD sensor device; not part of the library.

python3 stubs/sensor.py LINK [POSITION [LIGHT]] opens a raw pseudo-terminal,
links LINK to it, prints its path and answers SerialSensor's commands on it
until killed: serial number, interrogate, program, peak, and ASCII text.
While idle it streams its spot position, low byte then high.
"""
import math
import os
import select
import sys
import time
import tty

HEAD = bytes([0x17, 0x67, 0xCC, 0x12])
SERIAL, INTERROGATE, PEAK, PROGRAM = bytes([0x37, 0x42, 0x4D, 0x58]), HEAD + bytes([77]), HEAD + bytes([69, 0xA9]), HEAD + bytes([7])
TICK = 0.05

link = sys.argv[1]
position = int(sys.argv[2]) if len(sys.argv) > 2 else 1000
light = int(sys.argv[3]) if len(sys.argv) > 3 else 300
serial = bytes([0x12, 0x34, 0x56, 0x78])
config = bytes(range(30))
# simulated CCD line of 2048 pixels: a light spot centred at position on a dark background
line = [int(10 + 240 * math.exp(-((x - position) / 8) ** 2)) for x in range(2048)]
top = line.index(max(line))
first = max(0, min(top - 50, len(line) - 100))
pixels = line[first:first + 100]
frame = bytes([25, 45, 100, 110, top & 255, top >> 8, light & 255, light >> 8] + pixels)

master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
print(os.ttyname(slave), flush=True)

pending, peak, due = b'', False, time.monotonic() + TICK
while True:
    if select.select([master], [], [], max(0, due - time.monotonic()))[0]:
        text = b''
        for b in os.read(master, 1024):
            pending += bytes([b])
            if pending in (SERIAL, INTERROGATE, PEAK) or len(pending) == 35 and pending.startswith(PROGRAM):
                if pending == SERIAL:
                    os.write(master, b'o' + serial)
                elif pending == INTERROGATE:
                    os.write(master, config + b'o')
                elif pending == PEAK:
                    peak = not peak
                    print('peak', top, light, pixels if peak else 'off', flush=True)
                else:
                    config = pending[5:]
                    print('programmed', list(config), flush=True)
                pending, due = b'', time.monotonic() + TICK
            elif not (pending.startswith(PROGRAM) or any(c.startswith(pending) for c in (SERIAL, INTERROGATE, PEAK, PROGRAM))):
                text, pending = text + pending, b''
        if text:
            print('text', text.decode(errors='replace'), flush=True)
    elif time.monotonic() >= due:
        due = time.monotonic() + TICK
        if peak:
            os.write(master, frame)
        elif not pending:
            os.write(master, bytes([position & 255, position >> 8]))
