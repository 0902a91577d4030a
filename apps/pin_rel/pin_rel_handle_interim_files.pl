#!/usr/bin/perl
# pin_rel_handle_interim_files.pl: the REL's success and failure script.
# Arguments (RELServices.processSuccessFailureScript): input file, interim
# directory, flags (1 failure, 2 success). Either way it removes the interim
# files of the input file: <name>.*.blk, .ctl, .log, .bad, .discard and <name>.trn.
# Exits 1 on failure.
use strict;
use warnings;

sub fail {
	print STDERR @_;
	exit 1;
}

my ($input, $interim, $flags) = @ARGV;
fail "usage: $0 input_file interim_dir flags\n" unless defined $flags;
my $name = $input;
$name =~ s{.*/}{};
opendir(my $dir, $interim) or fail "cannot read $interim: $!\n";
my @interim_files = grep { /^\Q$name\E\.(.+\.)?(blk|ctl|log|bad|discard|trn)$/ } readdir($dir);
closedir($dir);
foreach my $file (@interim_files) {
	unlink("$interim/$file") or fail "cannot remove $interim/$file: $!\n";
}
exit 0;
