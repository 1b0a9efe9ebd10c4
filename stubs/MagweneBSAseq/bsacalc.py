"""Stand-in for the external BSA-seq script (G statistic with tricube smoothing) that
SegregantsSimulator runs with -A 1. Python 3 standard library only.

Usage: python MagweneBSAseq/bsacalc.py -L lowCounts -H highCounts -w widthBP -o outFile

Both count files hold one tab-separated row per marker, the same markers in the same order:
sequence, position, count of allele false, count of allele true. For each marker the G statistic
of the 2x2 table (low and high pool, the two alleles) is smoothed with tricube weights over the
markers within the window of widthBP bp centred on it. outFile gets one tab-separated row per
marker, in input order and with no header: sequence, position, G, smoothed G.
"""
import argparse
import math


def read_counts(filename):
    rows = []
    with open(filename) as f:
        for line in f:
            items = line.rstrip("\n").split("\t")
            if len(items) >= 4:
                rows.append((items[0], int(items[1]), int(items[2]), int(items[3])))
    return rows


def g_statistic(table):
    """G = 2 * sum(O * ln(O / E)) over the cells of a 2x2 table; empty cells add nothing."""
    total = sum(sum(row) for row in table)
    if total == 0:
        return 0.0
    row_sums = [sum(row) for row in table]
    col_sums = [table[0][j] + table[1][j] for j in range(2)]
    g = 0.0
    for i in range(2):
        for j in range(2):
            observed = table[i][j]
            if observed > 0:
                g += observed * math.log(observed * total / (row_sums[i] * col_sums[j]))
    return 2.0 * g


def smooth(positions, values, width):
    """Tricube-weighted mean of the values of the markers on the same sequence within width/2."""
    half = width / 2.0
    smoothed = []
    start = 0
    n = len(positions)
    for i in range(n):
        seq, pos = positions[i]
        while positions[start][0] != seq or positions[start][1] < pos - half:
            start += 1
        total = 0.0
        weights = 0.0
        j = start
        while j < n and positions[j][0] == seq and positions[j][1] <= pos + half:
            d = abs(positions[j][1] - pos) / half if half > 0 else 0.0
            w = (1.0 - d ** 3) ** 3 if d < 1.0 else 0.0
            total += w * values[j]
            weights += w
            j += 1
        smoothed.append(total / weights)
    return smoothed


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("-L", required=True)
    parser.add_argument("-H", required=True)
    parser.add_argument("-w", type=float, required=True)
    parser.add_argument("-o", required=True)
    args = parser.parse_args()
    low = read_counts(args.L)
    high = read_counts(args.H)
    if len(low) != len(high):
        raise SystemExit("The count files hold different numbers of markers")
    positions = [(row[0], row[1]) for row in low]
    g_values = [g_statistic([[l[2], l[3]], [h[2], h[3]]]) for l, h in zip(low, high)]
    smoothed = smooth(positions, g_values, args.w)
    with open(args.o, "w") as out:
        for (seq, pos), g, sg in zip(positions, g_values, smoothed):
            out.write("%s\t%d\t%s\t%s\n" % (seq, pos, g, sg))


if __name__ == "__main__":
    main()
