#!/usr/bin/perl
# pin_rel_preprocess_cdr.pl: splits a rated-event file into one bulk file per
# table for the load utility.
# Arguments (RELServices.preprocessCDRFile): input file, interim directory,
# tables (separated by ';'), start poid, end poid, increment by, sort limit,
# flags, single row event flag, virtual column flag. Exits 1 on failure.
# Writes <interim dir><input file name>.<table>.blk: for each detail record (020)
# the poid id (start poid + n * increment by), then the record's fields, a poid
# ("1 /account 10001 0") as its four fields db, id0, type, rev; with the virtual column flag the
# types are the class ids of <interim dir>classid_values.txt.
use strict;
use warnings;

sub fail {
	print STDERR @_;
	exit 1;
}

my ($input, $interim, $tables, $start, $end, $increment, $sort_limit, $flags, $single_row, $virtual) = @ARGV;
fail "usage: $0 input interim_dir tables start_poid end_poid increment_by sort_limit flags single_row virtual\n"
	unless defined $virtual;

my %class_ids;
if ($virtual) {
	our %classIds;
	my $list = "${interim}classid_values.txt";
	open(my $ids, '<', $list) or fail "cannot read $list: $!\n";
	eval do { local $/; <$ids> };
	fail "cannot parse $list: $@\n" if $@;
	close($ids);
	%class_ids = %classIds;
}

my @rows;
my $poid = $start;
open(my $in, '<', $input) or fail "cannot read $input: $!\n";
while (my $line = <$in>) {
	$line =~ s/\r?\n$//;
	next unless $line =~ /^020\t/;
	fail "the poid range $start-$end is too small for the input file\n" if $poid > $end;
	my @fields = split(/\t/, $line, -1);
	shift @fields;
	my @out = ($poid);
	foreach my $field (@fields) {
		if ($field =~ m{^(\d+) (/\S+) (\d+) (\d+)$}) {
			my $type = $2;
			if ($virtual) {
				fail "no class id for $type in classid_values.txt\n" unless exists $class_ids{$type};
				$type = $class_ids{$type};
			}
			push @out, $1, $3, $type, $4;
		} else {
			push @out, $field;
		}
	}
	push @rows, join("\t", @out) . "\n";
	$poid += $increment;
}
close($in);

my $name = $input;
$name =~ s{.*/}{};
foreach my $table (split(/;/, $tables)) {
	my $bulk = "$interim$name.$table.blk";
	open(my $out, '>', $bulk) or fail "cannot write $bulk: $!\n";
	print $out @rows;
	close($out) or fail "cannot write $bulk: $!\n";
}
exit 0;
