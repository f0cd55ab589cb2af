"""Writes the resource container that DataReader reads: u16 count, (count+1) u32 offsets, entries.

All numbers are little-endian, as the scripts that GameRoutines decodes itself are.
"""
import struct


def u8(*v):
    return bytes(x & 0xFF for x in v)


def u16(*v):
    return b"".join(struct.pack("<H", x & 0xFFFF) for x in v)


def u32(*v):
    return b"".join(struct.pack("<I", x & 0xFFFFFFFF) for x in v)


def pack(entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return u16(len(entries)) + u32(*offsets) + b"".join(entries)


def text_pack(strings):
    out = u16(len(strings))
    for s in strings:
        b = s.encode("ascii")
        out += u16(len(b)) + b
    return out


def write(path, entries):
    with open(path, "wb") as f:
        f.write(pack(entries))
