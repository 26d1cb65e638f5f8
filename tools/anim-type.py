#!/usr/bin/env python3
"""Moves the anim resource type of an aapt-built resource table from type id 2 to type id 1.

Debian's aapt wants type 1 to be attr or empty, while the checked-in com.android.uicontrols.R
numbers its anims 0x7f01xxxx: public.xml pins them at 0x7f02xxxx and leaves type 1 empty, and
this step renumbers them afterwards.  Usage: anim-type.py resources.ap_
"""
import struct
import sys
import zipfile

FROM, TO = 2, 1


def patch(arsc):
    data = bytearray(arsc)
    header_size = struct.unpack_from('<H', data, 2)[0]
    pos = header_size
    while pos < len(data):
        chunk_type, chunk_header, chunk_size = struct.unpack_from('<HHI', data, pos)
        if chunk_type == 0x0200:
            type_strings = struct.unpack_from('<I', data, pos + 268)[0]
            pool = pos + type_strings
            count = struct.unpack_from('<I', data, pool + 8)[0]
            if count < FROM:
                raise SystemExit('anim-type: no type %d in the table' % FROM)
            offsets = pool + struct.unpack_from('<H', data, pool + 2)[0]
            a, b = offsets + 4 * (TO - 1), offsets + 4 * (FROM - 1)
            data[a:a + 4], data[b:b + 4] = data[b:b + 4], data[a:a + 4]
            inner = pos + chunk_header
            end = pos + chunk_size
            while inner < end:
                t, h, s = struct.unpack_from('<HHI', data, inner)
                if t in (0x0201, 0x0202):
                    if data[inner + 8] == FROM:
                        data[inner + 8] = TO
                    elif data[inner + 8] == TO:
                        raise SystemExit('anim-type: type %d is not empty' % TO)
                inner += s
        pos += chunk_size
    return bytes(data)


def main(path):
    with zipfile.ZipFile(path) as zin:
        entries = [(info, zin.read(info.filename)) for info in zin.infolist()]
    with zipfile.ZipFile(path, 'w') as zout:
        for info, content in entries:
            if info.filename == 'resources.arsc':
                content = patch(content)
            zout.writestr(info, content)


if __name__ == '__main__':
    main(sys.argv[1])
