#!/usr/bin/env python3
"""Writes flat single-colour placeholder title art into src/main/resources/res (sizes from ElrofenCanvas)."""
import os, struct, zlib

ART = {  # name: (width, height, RGB)
    "logo": (326, 144, 0x3060C0),   # largest cut: x 302 + w 24, y 115 + h 29
    "menu": (240, 195, 0x804020),   # 240x162 picture + three 79x33 buttons at y 162
    "k2": (16, 16, 0x20A040),       # tile drawn 15 times across the top
    "about": (160, 120, 0xC040A0),  # centred on (120, 160)
}

def png(w, h, rgb):
    row = b"\0" + bytes((rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255)) * w
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")
os.makedirs(out, exist_ok=True)
for name, (w, h, rgb) in ART.items():
    with open(os.path.join(out, name + ".png"), "wb") as f:
        f.write(png(w, h, rgb))
