#!/usr/bin/env python3
# Stand-in for the headband's base station: no machine here has one. It sends the raw data blocks
# of a text file over a pseudo-terminal, framed as the library reads them.
# Usage: python3 zeo_base_station.py night.txt   (prints the port's path first)
# Input: one block a line, "ID value...", the identifier in hex and the values in decimal.
import os
import select
import struct
import sys
import time
import tty


def pack(ident, values):
    if ident == 0x80:
        return struct.pack('<128h', *values)
    if ident == 0x83:
        return struct.pack('<7H', *values)
    return struct.pack('<I', values[0])


def frame(ident, data, seq):
    now = time.time()
    ll = len(data) + 1
    checksum = (ident + sum(data)) & 0xFF
    return (b'A4' + bytes([checksum]) + struct.pack('<HH', ll, ~ll & 0xFFFF)
            + bytes([int(now) & 0xFF]) + struct.pack('<H', int((now % 1) * 65536))
            + bytes([seq & 0xFF, ident]) + data)


def main():
    master, port = os.openpty()
    tty.setraw(port)
    print(os.ttyname(port), flush=True)
    os.close(port)

    # While nobody has the port open, the master side reports POLLHUP.
    poller = select.poll()
    poller.register(master, select.POLLHUP)
    while poller.poll(100):
        time.sleep(0.1)
    time.sleep(1)

    seq = 0
    with open(sys.argv[1]) as lines:
        for line in lines:
            fields = line.split()
            if not fields or fields[0].startswith('#'):
                continue
            ident = int(fields[0], 16)
            os.write(master, frame(ident, pack(ident, [int(v) for v in fields[1:]]), seq))
            seq += 1
            if ident == 0x02:
                time.sleep(1)
    time.sleep(0.5)
    os.close(master)


if __name__ == '__main__':
    main()
