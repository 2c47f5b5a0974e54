#!/bin/sh
# Makes the audio fixtures of the device's media library stand-in (stubs/java/stubs/mediastore):
# five mono MP3 tones (four of 45 s or more, one of 3 s, which the
# library hides until "show_all_audio" is on), tagged with eyeD3, and cover.png, the small solid-colour picture
# embedded (with unsynchronised lyrics) in 01_morning_light.mp3 only.
# Needs sox, lame, eyeD3 and python3. Run it from any folder: sh stubs/music/make.sh
set -e
cd "$(dirname "$0")"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

# 32x32 solid orange PNG.
/usr/bin/python3 - <<'PY'
import struct, zlib
w = h = 32
def chunk(t, d):
    return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
raw = b"".join(b"\0" + b"\xe6\x7e\x22" * w for _ in range(h))
png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) \
    + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
open("cover.png", "wb").write(png)
PY
printf 'Morning light on the water\nA single tone to start the day\n' > "$tmp/lyrics.txt"

# tone FILE SECONDS WAVE FREQ
tone() {
    sox -n -r 8000 -c 1 "$tmp/t.wav" synth "$2" "$3" "$4" fade 0.05 "$2" 0.05 vol 0.5
    lame --quiet -b 8 -m m "$tmp/t.wav" "$1"
    eyeD3 --quiet --remove-all "$1" > /dev/null 2>&1
}

tone 01_morning_light.mp3 50 sine 440
eyeD3 --quiet -t "Morning Light" -a "Ada Tone" -A "First Light" -b "Ada Tone" -n 1 --recording-date 2019 -G "Ambient" \
    --add-image cover.png:FRONT_COVER --add-lyrics "$tmp/lyrics.txt" 01_morning_light.mp3 > /dev/null
tone 02_second_wave.mp3 61 sine 523
eyeD3 --quiet -t "Second Wave" -a "Ada Tone" -A "First Light" -b "Ada Tone" -n 2 --recording-date 2019 -G "Ambient" \
    02_second_wave.mp3 > /dev/null
tone 03_guest_spot.mp3 47 triangle 330
eyeD3 --quiet -t "Guest Spot" -a "Ben Square" -A "First Light" -b "Ada Tone" -n 3 --recording-date 2020 -G "Ambient" \
    03_guest_spot.mp3 > /dev/null
tone 04_city_pulse.mp3 55 square 220
eyeD3 --quiet -t "City Pulse" -a "Ben Square" -A "Grid Lines" -b "Ben Square" -n 1 --recording-date 2021 -G "Electronic" \
    04_city_pulse.mp3 > /dev/null
tone 05_open_road.mp3 3 sawtooth 196
eyeD3 --quiet -t "Open Road" -a "Cleo Saw" -A "Highway Notes" -b "Cleo Saw" -n 1 --recording-date 2017 -G "Rock" \
    05_open_road.mp3 > /dev/null
