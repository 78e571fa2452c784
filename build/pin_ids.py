#!/usr/bin/env python3
"""Pins resource ids to the committed R.java.

Usage: pin_ids.py R.java RES_DIR OUT_DIR
Writes OUT_DIR/values/public.xml (a <public> entry for every resource that RES_DIR defines and
R.java names, with R.java's number) and OUT_DIR/values/ids.xml (each pinned id declared, since
aapt refuses a public id that no values file defines). aapt gets OUT_DIR as a second -S with
--auto-add-overlay, so a resource added later keeps its R.java number without a hand edit.
"""
import os
import re
import sys

TYPES = ('attr', 'drawable', 'layout', 'anim', 'raw', 'color', 'dimen', 'id',
         'integer', 'style', 'array', 'string', 'menu')
FILE_TYPES = ('drawable', 'layout', 'anim', 'raw', 'menu', 'color')
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style',
              'integer': 'integer', 'attr': 'attr', 'array': 'array', 'string-array': 'array',
              'integer-array': 'array', 'drawable': 'drawable'}


def read_r(path):
    ids, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+)\s*=\s*(-?\d+);', line)
        if m and kind in TYPES:
            ids.setdefault(kind, {})[m.group(1)] = int(m.group(2))
    return ids


def defined(res):
    names = {t: set() for t in TYPES}
    for folder in sorted(os.listdir(res)):
        kind = folder.split('-')[0]
        for f in sorted(os.listdir(os.path.join(res, folder))):
            text = open(os.path.join(res, folder, f), encoding='utf-8', errors='replace').read() \
                if f.endswith('.xml') else ''
            names['id'].update(re.findall(r'@\+id/(\w+)', text))
            if kind == 'values':
                for tag, name in re.findall(r'<([\w-]+)\s+name="([\w.]+)"', text):
                    if tag in VALUE_TAGS:
                        names[VALUE_TAGS[tag]].add(name)
                for t, name in re.findall(r'<item\s+type="(\w+)"\s+name="([\w.]+)"', text):
                    names.setdefault(t, set()).add(name)
                for t, name in re.findall(r'<item\s+name="([\w.]+)"\s+type="(\w+)"', text):
                    names.setdefault(name, set()).add(t)
            elif kind in FILE_TYPES:
                names[kind].add(f.split('.')[0])
    return names


def main(r_java, res, out):
    ids, names = read_r(r_java), defined(res)
    public, pinned_ids = [], []
    for t in TYPES:
        for name in sorted(names.get(t, ())):
            number = ids.get(t, {}).get(name.replace('.', '_'))
            if number is not None:
                public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, name, number))
                if t == 'id':
                    pinned_ids.append('  <item type="id" name="%s"/>' % name)
    os.makedirs(os.path.join(out, 'values'), exist_ok=True)
    for f, rows in (('public.xml', public), ('ids.xml', pinned_ids)):
        with open(os.path.join(out, 'values', f), 'w', encoding='utf-8') as w:
            w.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n'
                    % '\n'.join(rows))


if __name__ == '__main__':
    main(*sys.argv[1:4])
