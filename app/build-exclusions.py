#!/usr/bin/env python3
"""Builds app/excluded-sources.txt: compiles the app, puts every source file that the compiler
reports an error in on the list, and compiles again until the rest compiles.
With --retry, first takes every listed file off the list (to shrink it after other mends).
Run from the project's root: python3 app/build-exclusions.py [--retry]"""
import os, re, subprocess, sys

LIST = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'excluded-sources.txt')
SRC = 'app/target/compile-src/'
ERROR = re.compile(r'^\[ERROR\] (?:e: )?(?:file://)?\S*?' + re.escape(SRC) + r'(\S+?\.(?:java|kt))[:\s]')


def read():
    if not os.path.exists(LIST):
        return set()
    return {l.strip() for l in open(LIST) if l.strip() and not l.startswith('#')}


def write(files):
    with open(LIST, 'w') as f:
        f.write('# Sources left out of the build because they do not compile yet (see README.md).\n')
        f.write('# One path a line, relative to src/main/java. Built by app/build-exclusions.py.\n')
        for p in sorted(files):
            f.write(p + '\n')


def main():
    excluded = set() if '--retry' in sys.argv else read()
    while True:
        write(excluded)
        run = subprocess.run(['mvn', '-o', '-B', 'compile'], capture_output=True, text=True)
        out = run.stdout + run.stderr
        failed = set()
        for line in out.splitlines():
            line = re.sub(r'\x1b\[[0-9;]*m', '', line)
            m = ERROR.match(line)
            if m:
                failed.add(m.group(1))
        if run.returncode == 0:
            print('compiles; %d files excluded' % len(excluded))
            return
        if not failed:
            sys.stdout.write(out[-5000:])
            sys.exit('the build failed without a source error')
        print('excluding %d more' % len(failed))
        excluded |= failed


main()
