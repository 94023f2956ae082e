#!/usr/bin/env python3
"""Stand-in for the frequency generator that LifeCommander4 drives over a serial port.

This is NOT the real device and holds none of its firmware. It opens a pseudo-terminal, links it
at the path given on the command line, prints that path, and answers the frames that
Converters/ComPortDevice/ComPortDevice.java sends, in the same frame format (20-byte header, then
the payload). It keeps what it is sent in memory (complex list, program files by complex id,
sessions S1-S5 and other SD card files, folders, device name, firmware blocks) and gives it back.
It parses nothing but the frame header and the complex id of a program file.

    python3 stubs/device/device_standin.py /tmp/lifecommander-device

Start the program with -Ddevice.port=/tmp/lifecommander-device to make it probe this port.
"""
import os
import pty
import select
import signal
import struct
import sys
import tty

DEVICE_INFO = b"SWEEPER CT\0%s\0SOFT VERSION - 4.1.5\0HARD VERSION - 1\0SN000001\0"
DEFAULT_NAME = b"Stand-in"
LANGUAGES = b"0,1,2,4,8,11"
START_FLASH, NEXT_FLASH, FINISH_FLASH = 1, 2, 3
FLASH_SIZE = 0x20000  # a block past this answers a flash error


def status(text):
    # Status replies are ASCII text and one trailing byte.
    return text.encode() + b"\0"


def c_string(data):
    return data.split(b"\0", 1)[0].decode("utf-8", "replace")


class Device:
    def __init__(self):
        self.name = DEFAULT_NAME
        self.complex_list = None  # complex list file (commands 12/13)
        self.programs = {}  # complex id -> program file (commands 15/16/17)
        self.files = {}  # SD card files by name; sessions are "S1".."S5"
        self.folders = set()
        self.open_file = None
        self.firmware = bytearray()

    def answer(self, command, params, data):
        if command == 1:
            return DEVICE_INFO % self.name
        if command == 2:
            return status("3456")
        if command == 5:
            return status("16")
        if command == 6:
            if params[0] == 0:
                return self.name  # sent without a terminator
            self.name = data
            return status("OK")
        if command == 9:
            return LANGUAGES
        if command == 12:
            return self.complex_list if self.complex_list else status("EMPTY")
        if command == 13:
            self.complex_list = data
            return status("OK")
        if command == 14:
            self.complex_list = None
            self.programs.clear()
            return status("OK")
        if command == 15:
            # The complex id is the u32 at offset 17 of the program file.
            self.programs[struct.unpack_from("<I", data, 17)[0]] = data
            return status("OK")
        if command == 16:
            return self.programs.get(struct.unpack_from("<I", data)[0]) or status("NO_FILE")
        if command == 17:
            self.programs.pop(struct.unpack_from("<I", data)[0], None)
            return status("OK")
        if command == 19:
            if params[0] == START_FLASH:
                self.firmware = bytearray(data)
            elif params[0] == NEXT_FLASH:
                if len(self.firmware) + len(data) > FLASH_SIZE:
                    return status("FLASH PAGE WR ERR")
                self.firmware += data
            else:
                return status("OK")
            return status("NEXT")
        if command == 20:
            self.firmware = bytearray()
            return status("OK")
        if command == 22:
            return b"\x14"  # the application is present
        if command == 23:
            self.name = DEFAULT_NAME
            return status("OK")
        if command == 24:
            return status("1.0.0")
        if command == 26:
            return self.files.get("S%d" % params[0]) or status("NO_FILE")
        if command == 27:
            self.files["S%d" % params[0]] = data
            return status("OK")
        if command == 28:
            self.folders.add(c_string(data))
            return status("OK")
        if command == 29:
            # A file is on the card once it is closed.
            if params[0] == 1:
                self.open_file, self.open_data = c_string(data), b""
            elif self.open_file is None:
                return status("MAKE_FILE_ERR")
            else:
                self.open_data += data
                if params[1] == 1:
                    self.files[self.open_file], self.open_file = self.open_data, None
            return status("OK")
        if command == 31:
            if self.files.pop(c_string(data), None) is None:
                return status("DELETE ERR")
            return status("OK")
        if command == 34:
            return b"\x00\x00"  # firmware from the plain folder, not "flash/"
        return status("NOT CMD")


def frame(command, marker, params, payload):
    """Builds a frame like ComPortDataConverter.getByteArrayByCommand."""
    head = bytearray(20)
    head[1] = command
    head[2:4] = marker
    struct.pack_into("<HHBBBxI", head, 4, 20 + len(payload), len(payload), *params, sum(payload) & 0xFFFFFFFF)
    struct.pack_into("<I", head, 16, sum(head[:16]))
    return bytes(head) + payload


def write_all(fd, data):
    while data:
        data = data[os.write(fd, data):]


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: device_standin.py LINK_PATH")
    link = sys.argv[1]
    master, slave = pty.openpty()
    # Raw mode, so nothing is echoed; the slave stays open here so that the program may close and
    # reopen the port.
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)

    def stop(*_):
        if os.path.islink(link):
            os.remove(link)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print(link, flush=True)

    device = Device()
    buffer = bytearray()
    while True:
        select.select([master], [], [])
        buffer += os.read(master, 65536)
        while len(buffer) >= 20:
            length = struct.unpack_from("<H", buffer, 4)[0]
            if length < 20:
                del buffer[0]  # not a frame start
                continue
            if len(buffer) < length:
                break
            command, marker, params = buffer[1], bytes(buffer[2:4]), tuple(buffer[8:11])
            data = bytes(buffer[20:length])
            del buffer[:length]
            write_all(master, frame(command, marker, params, device.answer(command, params, data)))


if __name__ == "__main__":
    main()
